/*
 * Wraps a JPS file entity source so imported module entities can carry it as a custom module
 * entity source, keeping its identity tied to that wrapped source.
 */
package com.jetbrains.cidr.workspaceModelBridge

import com.intellij.platform.workspace.jps.CustomModuleEntitySource
import com.intellij.platform.workspace.jps.JpsFileEntitySource

/**
 * Equality and hashCode use only internalSource, so two instances wrapping equal JPS sources are
 * interchangeable.
 */
data class OCImportedModuleEntitySource(
  override val internalSource: JpsFileEntitySource

) : OCEntitySource, CustomModuleEntitySource {

  /**
   * Shows only the wrapped source's file URL.
   */
  override fun toString(): String {
    return "OCImportedModuleEntitySource(internalSource=${internalSource.virtualFileUrl})"
  }

  override fun hashCode(): Int {
    return internalSource.hashCode()
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // An OCEntityDummyModuleSource wrapping the same source is never equal to this one, because it
    // fails this type check.
    if (other !is OCImportedModuleEntitySource) return false
    if (this.internalSource != other.internalSource) return false
    return true

  }
}
