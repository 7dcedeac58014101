/*
 * Shows a directory that the Swift package manager workspace treats as a package root as a project
 * view directory node, labelled with the package's name and a package icon. The companion create
 * checks the root, looks up the name and resolves the PSI directory, and returns null if any step
 * fails, so callers get a complete node or none. Children come from the inherited directory node
 * through a filter that drops dot-prefixed entries, and sorting uses the package name and a fixed
 * package weight.
 */
package com.jetbrains.cidr.swiftpm.ui.projectView

import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode
import com.intellij.ide.projectView.impl.nodes.PsiFileSystemItemFilter
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.PsiManager
import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.cidr.projectView.XcodeProjectViewNodeOrder
import com.jetbrains.swift.swiftpm.SwiftPackageManagerWorkspace
import icons.SwiftPackageManagerIcons

internal class SwiftLocalPackageNode(project : Project,
    @NlsSafe
private val packageName : String,
    packageDir : PsiDirectory,
    viewSettings : ViewSettings?,
    private val manualOrder : Int?)
  : PsiDirectoryNode(project, packageDir, viewSettings, ChildrenFilter()) {

  /**
   * The inherited update is not called, so only the package icon and name appear rather than the
   * folder name; clearing first stops repeated updates from appending text.
   */
  override fun update(presentation : PresentationData) {
    presentation.clearText()
    presentation.setIcon(SwiftPackageManagerIcons.LocalSwiftPackage)
    presentation.addText(packageName, SimpleTextAttributes.REGULAR_ATTRIBUTES)
  }

  override fun getSortKey() : Comparable<*> = packageName
  /**
   * The type sort key is also the package name, so ordering by name holds whether or not the view
   * sorts by type.
   */
  override fun getTypeSortKey() : Comparable<*> = sortKey
  override fun toString() : String = "Swift Local Package: $packageName"
  override fun getTestPresentation() : String = toString()
  /**
   * Passed through unchanged from the constructor, so it may be null.
   */
  override fun getManualOrderKey() : Comparable<Int>? = manualOrder
  override fun getTypeSortWeight(sortByType : Boolean) : Int = weight
  override fun getWeight() : Int = XcodeProjectViewNodeOrder.SwiftPackage.weight


  companion object {
    @JvmStatic
    fun create(virtualFile : VirtualFile?, project : Project, viewSettings : ViewSettings?, manualOrder : Int?) : SwiftLocalPackageNode? {
      val manager = SwiftPackageManagerWorkspace.getInstance(project)
      // A null file, or a directory the workspace does not treat as a package root, yields no
      // node.
      if (virtualFile == null || !manager.isSwiftPackageRoot(virtualFile)) return null

      val packageDir = VfsUtil.virtualToIoFile(virtualFile)
      // The name is looked up from the java.io.File form of the directory; a package without a
      // name yields null rather than a nameless node.
      val packageName = manager.getPackageName(packageDir) ?: return null
      val packageDirPsi = PsiManager.getInstance(project).findDirectory(virtualFile) ?: return null

      return SwiftLocalPackageNode(project, packageName, packageDirPsi, viewSettings, manualOrder)
    }
  }

  // Hides dot-prefixed files and directories inside the package
  private class ChildrenFilter : PsiFileSystemItemFilter {
    override fun shouldShow(item : PsiFileSystemItem) : Boolean = !item.name.startsWith(".")
  }
}
