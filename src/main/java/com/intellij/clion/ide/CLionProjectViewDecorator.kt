/*
 * The decoration applies only to directory nodes, only while the folder-grouping registry flag of
 * CLionWorkspaceModelRootsBuilder is on, and only when the project has initialized workspaces.
 */
package com.intellij.clion.ide

import com.intellij.icons.AllIcons
import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.ProjectViewNodeDecorator
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.cidr.project.workspace.CidrWorkspace

/**
 * Marks content root directories of initialized workspaces in Project View with a [module icon][AllIcons.Nodes.Module].
 */
class CLionProjectViewDecorator : ProjectViewNodeDecorator {
  override fun decorate(node: ProjectViewNode<*>, data: PresentationData) {
    if (node !is PsiDirectoryNode) return
    if (!CLionWorkspaceModelRootsBuilder.isEnabled()) return

    val project = node.project ?: return
    val workspaces = CidrWorkspace.getInitializedWorkspaces(project)
    if (workspaces.isEmpty()) {
      return
    }
    // A workspace without an effective content root falls back to the local-file-system directory
    // of its project path. If that lookup fails, it yields null for that workspace.
    val contentRoots = workspaces.map { it.effectiveContentRoot ?: LocalFileSystem.getInstance().findFileByNioFile(it.projectPath) }

    // The node's file is matched against every collected root, so nested workspaces each get the
    // icon.
    if (contentRoots.contains(node.virtualFile)) {
      data.setIcon(AllIcons.Nodes.Module)
    }
  }
}
