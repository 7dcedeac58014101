/*
 * Hides the .idea directory in the project view when it sits directly under a content root. The
 * children list is changed only when three things hold: the parent is a directory node, its file
 * is its own content root, and the directory helper asks to hide configuration directories. In all
 * other cases the children pass through unchanged.
 */
package com.jetbrains.cidr.lang

import com.intellij.ide.projectView.TreeStructureProvider
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.projectView.impl.nodes.ProjectViewDirectoryHelper
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.util.Comparing
import com.intellij.openapi.util.registry.Registry
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFileSystemItem

class CLionProjectConfigurationDirectoryConcealer(val project: Project): TreeStructureProvider, DumbAware {
  override fun modify(
    parent: AbstractTreeNode<*>,
    children: MutableCollection<AbstractTreeNode<*>>,
    settings: ViewSettings?
  ): Collection<AbstractTreeNode<*>> {
    if (parent is PsiDirectoryNode && ProjectViewDirectoryHelper.getInstance(project).shouldHideProjectConfigurationFilesDirectory()) {
      val vFile = parent.virtualFile
      // Comparing.equal accepts a null content root, so files outside any content root are left
      // alone.
      if (vFile != null && Comparing.equal(ProjectFileIndex.getInstance(project).getContentRootForFile(vFile), vFile)) {
        // The result is rebuilt from parent.children, not from the incoming children argument.
        return parent.children.filterTo(mutableListOf()) {
          if (it is PsiDirectoryNode) {
            val value = it.value
            // The .idea directory stays visible only while it holds c_cpp_properties.json
            if (value is PsiDirectory && value.name == ".idea" && Registry.`is`("projectView.hide.dot.idea") &&
                !it.children.any { (it.value as? PsiFileSystemItem)?.name == "c_cpp_properties.json" })
              return@filterTo false
          }
          return@filterTo true
        }
      }
    }
    return children
  }
}
