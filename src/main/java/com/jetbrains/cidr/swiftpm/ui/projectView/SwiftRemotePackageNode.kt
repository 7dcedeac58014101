/*
 * Shows one remote package dependency as a project view node whose children are the entries
 * directly inside the package's directory. Each tree query first checks isValid and a non-null
 * packageDir, so an invalid package, or one without a directory, shows no contents, contains no
 * files and has no roots. Its name is still drawn, in error colouring when invalid, and sorting is
 * by the lowercased package URL.
 */
package com.jetbrains.cidr.swiftpm.ui.projectView

import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.projectView.impl.nodes.ProjectViewDirectoryHelper
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.swift.swiftpm.codeinsight.resolve.SwiftPackageManagerDependenciesManager
import icons.SwiftPackageManagerIcons
import java.util.Locale

internal class SwiftRemotePackageNode(project : Project,
                                      private val swiftPackage : SwiftPackageManagerDependenciesManager.SwiftPackageData,
                                      viewSettings : ViewSettings)
  : ProjectViewNode<SwiftPackageManagerDependenciesManager.SwiftPackageData>(project, swiftPackage, viewSettings) {

  override fun contains(file : VirtualFile) : Boolean {
    val packageDir = swiftPackage.packageDir
    // The ancestor check is not strict, so the package directory itself counts as contained, as
    // does anything beneath it.
    return swiftPackage.isValid() && packageDir != null && VfsUtil.isAncestor(packageDir, file, false)
  }

  override fun getChildren() : Collection<AbstractTreeNode<*>?> {
    val packageDir = swiftPackage.packageDir
    return if (swiftPackage.isValid() && packageDir != null) {
      val helper = ProjectViewDirectoryHelper.getInstance(myProject)
      // Only the directory's immediate children are passed in; the helper builds the standard file
      // and directory nodes for them using this node's settings.
      packageDir.children.toList().let { helper.createFileAndDirectoryNodes(it, settings) }
    } else {
      emptyList()
    }
  }

  override fun getRoots() : Collection<VirtualFile> = if (swiftPackage.isValid()) listOfNotNull(swiftPackage.packageDir) else emptyList()

  override fun update(presentation : PresentationData) {
    presentation.setIcon(SwiftPackageManagerIcons.RemoteSwiftPackage)
    presentation.clearText()
    presentation.addText(swiftPackage.name, if (swiftPackage.isValid()) SimpleTextAttributes.REGULAR_ATTRIBUTES else SimpleTextAttributes.ERROR_ATTRIBUTES)
    // The version is appended greyed after a space, and only when versionString is non-null.
    swiftPackage.versionString?.also {
      presentation.addText(" $it", SimpleTextAttributes.GRAYED_ATTRIBUTES)
    }
  }

  override fun getTypeSortKey() : Comparable<String> = sortKey

  /**
   * Lowercasing with the default locale makes the order ignore letter case, so two URLs that
   * differ only in case get equal keys.
   */
  override fun getSortKey() : Comparable<String> = swiftPackage.url.lowercase(Locale.getDefault())
}
