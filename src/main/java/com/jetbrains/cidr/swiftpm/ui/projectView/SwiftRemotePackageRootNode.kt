/*
 * Groups the remote package dependencies under one bold, localized header node in the project
 * view, creating a SwiftRemotePackageNode child for each package in the list it was given. The
 * node's value is a fixed string constant. It reports containing a file when any package directory
 * is that file or one of its ancestors. A maximum manual order key and a dedicated weight decide
 * where the header sits among its siblings.
 */
package com.jetbrains.cidr.swiftpm.ui.projectView

import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.ViewSettings
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.cidr.AppCodeBundle
import com.jetbrains.cidr.projectView.XcodeProjectViewNodeOrder
import com.jetbrains.swift.swiftpm.codeinsight.resolve.SwiftPackageManagerDependenciesManager
import org.jetbrains.annotations.NonNls

internal class SwiftRemotePackageRootNode(project : Project,
                                          private val remoteSwiftPackages : List<SwiftPackageManagerDependenciesManager.SwiftPackageData>,
                                          viewSettings : ViewSettings)
  : ProjectViewNode<Any>(project, VALUE, viewSettings) {

  /**
   * Unlike the per-package node, this check ignores isValid, so a file under an invalid package's
   * directory still counts as contained; packages with a null directory are skipped.
   */
  override fun contains(file : VirtualFile) : Boolean {
    return remoteSwiftPackages.any { swiftPackage ->
      swiftPackage.packageDir?.let { VfsUtil.isAncestor(it, file, false) } ?: false
    }
  }

  /**
   * Children are rebuilt on every call from the list fixed at construction.
   */
  override fun getChildren() : List<SwiftRemotePackageNode> =
    remoteSwiftPackages.map { swiftPackage ->
      SwiftRemotePackageNode(myProject, swiftPackage, settings)
    }

  override fun update(presentation : PresentationData) {
    presentation.clearText()
    presentation.addText(AppCodeBundle.message("project.view.swiftPackage.dependencies"), SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
  }

  override fun getManualOrderKey() : Comparable<Int> = Int.MAX_VALUE

  override fun getTypeSortWeight(sortByType : Boolean) : Int = weight

  override fun getWeight() : Int = XcodeProjectViewNodeOrder.RemoteSwiftPackageDependencies.weight

  companion object {
    @NonNls
    private const val VALUE = "Swift Package Dependencies"
  }
}
