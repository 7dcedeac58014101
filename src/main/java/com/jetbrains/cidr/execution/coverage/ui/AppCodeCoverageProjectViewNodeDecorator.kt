/*
 * Shows coverage figures in project-view nodes that wrap Xcode project references. decorate gets
 * the current coverage suite bundle and its annotator, maps the node's reference to a PSI
 * directory or file, and writes the annotator's coverage string into the node's location string.
 * Nodes in the dependencies view are left unchanged.
 */
package com.jetbrains.cidr.execution.coverage.ui

import com.intellij.coverage.AbstractCoverageProjectViewNodeDecorator
import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.openapi.project.Project
import com.intellij.packageDependencies.ui.PackageDependenciesNode
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.intellij.ui.ColoredTreeCellRenderer
import com.jetbrains.cidr.xcode.model.PBXReference
import com.jetbrains.cidr.xcode.model.PbxGroupPsiElement

class AppCodeCoverageProjectViewNodeDecorator(project: Project) : AbstractCoverageProjectViewNodeDecorator(project) {
  override fun decorate(node: ProjectViewNode<*>, presentation: PresentationData) {
    val project = node.project ?: return
    val manager = getCoverageDataManager(project) ?: return
    val bundle = manager.currentSuitesBundle ?: return
    val annotator = bundle.getAnnotator(project)

    // Only non-virtual PBXReference nodes get coverage; any other node value leaves the
    // presentation untouched.
    val value = node.value as? PBXReference ?: return
    if (value.isVirtual) return

    // A group is measured through its backing directory, so a group node shows directory coverage.
    val item = value.findPsiElement().let { item ->
      if (item is PbxGroupPsiElement) item.directoryPsiElement else item
    }

    // An element that is neither a directory nor a file yields null, which keeps the existing
    // location string.
    val info = when (item) {
      is PsiDirectory -> annotator.getDirCoverageInformationString(item, bundle, manager)
      is PsiFile -> annotator.getFileCoverageInformationString(item, bundle, manager)
      else -> null
    }

    // "info" can be an empty string, and we must reset "locationString" then
    info?.let { presentation.setLocationString(it) }
  }

  override fun decorate(node: PackageDependenciesNode?, cellRenderer: ColoredTreeCellRenderer?) {
    // Nothing
  }
}
