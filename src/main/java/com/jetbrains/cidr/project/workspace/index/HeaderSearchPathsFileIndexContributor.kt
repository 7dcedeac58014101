package com.jetbrains.cidr.project.workspace.index

import com.intellij.platform.workspace.storage.EntityStorage
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileIndexContributor
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileKind
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileSetRegistrar
import com.jetbrains.cidr.project.workspace.model.HeaderSearchPathRootEntity

/**
 * The header search paths the roots builder keeps for a module instead of a library (the library roots the user marked
 * among them) are the module's library roots, so the file index finds them as external files.
 */
class HeaderSearchPathsFileIndexContributor : WorkspaceFileIndexContributor<HeaderSearchPathRootEntity> {
  override val entityClass: Class<HeaderSearchPathRootEntity>
    get() = HeaderSearchPathRootEntity::class.java

  override fun registerFileSets(entity: HeaderSearchPathRootEntity, registrar: WorkspaceFileSetRegistrar, storage: EntityStorage) {
    registrar.registerFileSet(entity.url, WorkspaceFileKind.EXTERNAL, entity, null)
  }
}
