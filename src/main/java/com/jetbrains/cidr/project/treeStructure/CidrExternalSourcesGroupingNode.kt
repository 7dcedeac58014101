/*
 * Shows a project-view node with the fixed text "External Sources"; its children are directory
 * nodes for the directories it holds. The children are built anew from those directories each time
 * the tree asks for them.
 */
package com.jetbrains.cidr.project.treeStructure

import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager

/**
 * The project-view node grouping the directories outside the project's content roots; each directory becomes a child node.
 */
class CidrExternalSourcesGroupingNode(
  directories: Collection<VirtualFile>,
  project: Project,
  private val settings: ViewSettings?
) : AbstractTreeNode<Collection<VirtualFile>>(project, directories) {
  override fun getChildren(): Collection<AbstractTreeNode<*>> {
    val psiManager = PsiManager.getInstance(project)
    // A directory that has no PSI directory is dropped, so the node can show fewer children than
    // the directories it holds.
    return value.mapNotNull { dir -> psiManager.findDirectory(dir)?.let { PsiDirectoryNode(project, it, settings) } }
  }

  override fun update(presentation: PresentationData) {
    presentation.setPresentableText("External Sources")
  }
}
