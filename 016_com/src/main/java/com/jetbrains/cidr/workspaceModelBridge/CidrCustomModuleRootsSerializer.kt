package com.jetbrains.cidr.workspaceModelBridge

import com.intellij.workspaceModel.ide.JpsFileEntitySource
import com.intellij.workspaceModel.ide.impl.jps.serialization.CustomModuleRootsSerializer
import com.intellij.workspaceModel.ide.impl.jps.serialization.ErrorReporter
import com.intellij.workspaceModel.ide.impl.jps.serialization.JpsFileContentReader
import com.intellij.workspaceModel.ide.impl.jps.serialization.JpsFileContentWriter
import com.intellij.workspaceModel.ide.impl.jps.serialization.JpsModuleListSerializer
import com.intellij.workspaceModel.storage.EntitySource
import com.intellij.workspaceModel.storage.EntityStorage
import com.intellij.workspaceModel.storage.MutableEntityStorage
import com.intellij.workspaceModel.storage.WorkspaceEntity
import com.intellij.workspaceModel.storage.bridgeEntities.ModuleEntity
import com.intellij.workspaceModel.storage.url.VirtualFileUrl
import com.intellij.workspaceModel.storage.url.VirtualFileUrlManager

/**
 * Serializer registered under id "CIDR". Module roots under its entity sources are neither loaded
 * from nor saved to the module file.
 */
open class CidrCustomModuleRootsSerializer : CustomModuleRootsSerializer {
  override val id = "CIDR"

  override fun createEntitySource(imlFileUrl: VirtualFileUrl, internalEntitySource: JpsFileEntitySource,
                                  customDir: String?,
                                  virtualFileManager: VirtualFileUrlManager): EntitySource? {
    // customDir and imlFileUrl are ignored. The created source depends only on
    // internalEntitySource, so equal internal sources yield equal entity sources.
    return OCEntityDummyModuleSource(internalEntitySource)
  }

  /**
   * Adds no entities to builder.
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
   * Writes nothing, so entities under these sources are not persisted here.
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
