/*
 * Entity source for a dummy parent module that is tied to one JPS file source. Its equality and
 * hash depend only on internalSource.
 */
package com.jetbrains.cidr.workspaceModelBridge

import com.intellij.platform.workspace.jps.CustomModuleEntitySource
import com.intellij.platform.workspace.jps.JpsFileEntitySource
import com.intellij.platform.workspace.storage.DummyParentEntitySource

data class OCEntityDummyModuleSource(override val internalSource: JpsFileEntitySource
) : OCEntitySource, DummyParentEntitySource, CustomModuleEntitySource {

  /**
   * Prints only the file URL of the internal source.
   */
  override fun toString(): String {
    return "OCDummyParentModuleSource(internalSource=${internalSource.virtualFileUrl})"
  }

  override fun hashCode(): Int {
    return internalSource.hashCode()
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is OCEntityDummyModuleSource) return false
    if (this.internalSource != other.internalSource) return false
    return true
  }

}
