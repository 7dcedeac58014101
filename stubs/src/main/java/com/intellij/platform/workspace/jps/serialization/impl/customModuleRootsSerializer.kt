// Stand-in for the host platform's module-file serialization extension: custom serializers of module roots, and
// the readers, writers and error reporter they are given.
package com.intellij.platform.workspace.jps.serialization.impl

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.platform.workspace.jps.JpsFileEntitySource
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.EntityStorage
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.intellij.platform.workspace.storage.url.VirtualFileUrlManager
import org.jdom.Element

interface ErrorReporter {
  fun reportError(message: String, file: VirtualFileUrl)
}

interface JpsFileContentReader {
  fun loadComponent(fileUrl: String, componentName: String, customModuleFilePath: String? = null): Element?
}

interface JpsFileContentWriter {
  fun saveComponent(fileUrl: String, componentName: String, componentTag: Element?)
}

/**
 * The interface declares no members here, unlike the platform's module list serializer, which has
 * members for reading, writing and naming the module files of a list.
 */
interface JpsModuleListSerializer

interface CustomModuleRootsSerializer {
  val id: String

  fun createEntitySource(imlFileUrl: VirtualFileUrl, internalEntitySource: JpsFileEntitySource, customDir: String?,
                         virtualFileManager: VirtualFileUrlManager): EntitySource?

  fun loadRoots(builder: MutableEntityStorage, moduleEntity: ModuleEntity, reader: JpsFileContentReader, customDir: String?,
                imlFileUrl: VirtualFileUrl, internalModuleListSerializer: JpsModuleListSerializer?, errorReporter: ErrorReporter,
                virtualFileManager: VirtualFileUrlManager)

  fun saveRoots(module: ModuleEntity, entities: Map<Class<out WorkspaceEntity>, List<WorkspaceEntity>>, writer: JpsFileContentWriter,
                customDir: String?, imlFileUrl: VirtualFileUrl, storage: EntityStorage, virtualFileManager: VirtualFileUrlManager)

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<CustomModuleRootsSerializer> = ExtensionPointName.create("com.intellij.workspaceModel.customModuleRootsSerializer")
  }
}
