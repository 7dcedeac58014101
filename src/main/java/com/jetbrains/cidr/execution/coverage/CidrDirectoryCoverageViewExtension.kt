/*
 * Directory-based coverage tree for CIDR. It drops child nodes whose file extension is not among
 * the given source file extensions and keeps every node with no extension.
 */
package com.jetbrains.cidr.execution.coverage

import com.intellij.coverage.CoverageSuitesBundle
import com.intellij.coverage.view.CoverageViewManager
import com.intellij.coverage.view.DirectoryCoverageViewExtension
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project

internal open class CidrDirectoryCoverageViewExtension(project: Project,
                                                       suiteBundle: CoverageSuitesBundle,
                                                       stateBean: CoverageViewManager.StateBean,
                                                       private val sourceFileExtensions: Collection<String>)
  : DirectoryCoverageViewExtension(project, CidrCoverageAnnotator.getInstance(project), suiteBundle, stateBean) {

  override fun getChildrenNodes(node: AbstractTreeNode<*>?): List<AbstractTreeNode<*>> {
    return super.getChildrenNodes(node).filter {
      // Nodes with a null name are dropped. With no dot, substringAfterLast returns "", so
      // directories and files without an extension are kept.
      val ext = it.name?.substringAfterLast('.', "") ?: return@filter false
      // With extensions {"cpp"}: "main.cpp" gives "cpp" and is kept, "notes.txt" gives "txt" and
      // is dropped, and "src" gives "" and is kept.
      !ext.isNotEmpty() || ext in sourceFileExtensions
    }
  }

}
