/*
 * Finds directories outside the project's content roots that an OC resolve configuration entity
 * refers to, so they can appear as external source nodes. getExternalDirs first checks for
 * cancellation and returns nothing unless the entity's client takes roots from entities. It then
 * gathers content roots from initialized workspaces. It keeps header search roots not under any of
 * them, plus the parent directories of such source files. isUnderAny does the ancestor test for
 * both lists.
 */
package com.jetbrains.cidr.project.treeStructure

import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.workspace.virtualFile
import com.jetbrains.cidr.lang.workspace.model.OCResolveConfigurationStorageEntity
import com.jetbrains.cidr.project.workspace.CidrWorkspace

class OCResolveConfigurationExternalSourcesProvider : CidrExternalSourcesNodesProvider<OCResolveConfigurationStorageEntity> {
  override val entityClass: Class<OCResolveConfigurationStorageEntity> = OCResolveConfigurationStorageEntity::class.java

  override fun getExternalDirs(entity: OCResolveConfigurationStorageEntity, project: Project): Collection<VirtualFile> {
    ProgressManager.checkCanceled()

    if (!entity.client.rootsFromEntities) {
      return listOf()
    }

    // A workspace without an effective content root falls back to the file at its project path; if
    // no root is found at all, the result is empty rather than treating everything as external.
    val contentRoots = CidrWorkspace.getInitializedWorkspaces(project).mapNotNull {
      it.effectiveContentRoot ?: VfsUtil.findFile(it.projectPath, false)
    }.takeIf { it.isNotEmpty() } ?: return listOf()

    // External user header search roots plus the parent directories of external sources.
    return (entity.userHeaderSearchRoots.mapNotNull {
      it.virtualFile
    }.filter {
      !isUnderAny(it, contentRoots)
    } + entity.sourceUrls.mapNotNull { // Similar condition
      it.virtualFile
    }.filter {
      // Sources are filtered on their own location, but it is their parent that is returned, so a
      // source outside the roots yields its folder.
      !isUnderAny(it, contentRoots)
    }.mapNotNull {
      // ... and their direct parents
      it.parent
    }).toSet()
  }

  private fun isUnderAny(file: VirtualFile, roots: List<VirtualFile>): Boolean {
    // With strict set to false, a file equal to a root also counts as under it.
    return roots.any { VfsUtilCore.isAncestor(it, file, false) }
  }
}
