package com.jetbrains.cidr.project.treeStructure

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.workspace.virtualFile
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.jetbrains.cidr.lang.workspace.model.OCWorkspaceClientEntity

/**
 * Shows under the external sources node the search path directories that the resolve
 * configurations of a workspace client name, when they lie outside the project directory.
 */
abstract class AbstractOCResolveConfigurationSearchPathsNodesProvider : CidrExternalSourcesNodesProvider<OCWorkspaceClientEntity> {
  abstract val presentableTextKey: String

  override val entityClass: Class<OCWorkspaceClientEntity> = OCWorkspaceClientEntity::class.java

  abstract fun configurationRoots(entity: OCWorkspaceClientEntity): Sequence<VirtualFileUrl>

  override fun getExternalDirs(entity: OCWorkspaceClientEntity, project: Project): Collection<VirtualFile> {
    val projectPath = project.basePath
    return configurationRoots(entity)
      .mapNotNull { it.virtualFile }
      .filter { it.isDirectory }
      .filterNot { projectPath != null && (it.path == projectPath || it.path.startsWith("$projectPath/")) }
      .toSet()
  }
}
