package com.jetbrains.cidr.project.treeStructure

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.workspace.storage.WorkspaceEntity

/**
 * Reports, for each stored entity of [entityClass], the directories outside the project that the project view shows under
 * the external sources node.
 */
interface CidrExternalSourcesNodesProvider<T : WorkspaceEntity> {
  val entityClass: Class<T>

  fun getExternalDirs(entity: T, project: Project): Collection<VirtualFile>

  companion object {
    @JvmField
    val EP: ExtensionPointName<CidrExternalSourcesNodesProvider<*>> = ExtensionPointName.create("cidr.project.externalSourcesNodesProvider")
  }
}
