/*
 * Supplies a custom module-roots serializer with id "CIDR" that keeps no roots of its own. Loading
 * and saving do nothing. The only effect is that each module handled here gets an
 * OCEntityDummyModuleSource wrapping the JPS file source of its .iml.
 */
package com.jetbrains.cidr.workspaceModelBridge

import com.intellij.platform.workspace.jps.JpsFileEntitySource
import com.intellij.platform.workspace.jps.serialization.impl.CustomModuleRootsSerializer
import com.intellij.platform.workspace.jps.serialization.impl.ErrorReporter
import com.intellij.platform.workspace.jps.serialization.impl.JpsFileContentReader
import com.intellij.platform.workspace.jps.serialization.impl.JpsFileContentWriter
import com.intellij.platform.workspace.jps.serialization.impl.JpsModuleListSerializer
import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.EntityStorage
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.intellij.platform.workspace.storage.url.VirtualFileUrlManager

open class CidrCustomModuleRootsSerializer : CustomModuleRootsSerializer {
  override val id = "CIDR"

  /**
   * Ignores the .iml URL, the custom directory and the URL manager. Each call makes a new wrapper
   * around internalEntitySource, and because the wrapper compares by that source, calls with the
   * same source give equal results.
   */
  override fun createEntitySource(imlFileUrl: VirtualFileUrl, internalEntitySource: JpsFileEntitySource,
                                  customDir: String?,
                                  virtualFileManager: VirtualFileUrlManager): EntitySource? {
    return OCEntityDummyModuleSource(internalEntitySource)
  }

  /**
   * Adds nothing to builder and reports no errors, so this serializer contributes no roots to the
   * module.
   */
  override fun loadRoots(builder: MutableEntityStorage, moduleEntity: ModuleEntity,
                         reader: JpsFileContentReader,
                         customDir: String?,
                         imlFileUrl: VirtualFileUrl,
                         internalModuleListSerializer: JpsModuleListSerializer?,
                         errorReporter: ErrorReporter,
                         virtualFileManager: VirtualFileUrlManager) {
    // Do nothing.
  }

  /**
   * Writes nothing for this module, so a save followed by a load keeps no custom-root data from
   * this serializer.
   */
  override fun saveRoots(module: ModuleEntity,
                         entities: Map<Class<out WorkspaceEntity>, List<WorkspaceEntity>>,
                         writer: JpsFileContentWriter,
                         customDir: String?,
                         imlFileUrl: VirtualFileUrl,
                         storage: EntityStorage,
                         virtualFileManager: VirtualFileUrlManager) {
    // Do nothing.
  }

}
