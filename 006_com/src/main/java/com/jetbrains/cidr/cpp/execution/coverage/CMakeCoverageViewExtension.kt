/*
 * Builds the coverage view tree for CMake projects, rooting it at the workspace's effective
 * content root when that root resolves to a PSI directory, and otherwise at the root the parent
 * directory extension would create.
 */
package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.coverage.CoverageSuitesBundle
import com.intellij.coverage.view.CoverageListRootNode
import com.intellij.coverage.view.CoverageViewManager.StateBean
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiNamedElement
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.execution.coverage.CidrDirectoryCoverageViewExtension

class CMakeCoverageViewExtension(private val project: Project, private val suiteBundle: CoverageSuitesBundle, private val stateBean: StateBean,
                                 private val sourceFileExtensions: Collection<*>) :
  CidrDirectoryCoverageViewExtension(project, suiteBundle, stateBean, sourceFileExtensions) {
  override fun createRootNode(): AbstractTreeNode<*> {
    val cmakeWorkspace = CMakeWorkspace.getInstance(myProject)
    val effectiveContentRoot = cmakeWorkspace.effectiveContentRoot
    // A missing content root and a root that PsiManager cannot find as a directory are handled the
    // same way: both fall through to the inherited root node below.
    if (effectiveContentRoot != null) {
      val rootDirectory = PsiManager.getInstance(myProject).findDirectory(effectiveContentRoot)

      if (rootDirectory != null) {
        return CoverageListRootNode(myProject, rootDirectory as PsiNamedElement, mySuitesBundle, myStateBean)
      }
    }

    return super.createRootNode()
  }
}
