/*
 * Pluggable lookup of an Xcode project file; getInstance returns the first registered extension
 * whose isCompatible accepts the project.
 */
package com.jetbrains.cidr.xcode

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

interface XcodeProjectFileProvider {
  companion object {
    @JvmStatic
    fun getInstance(project: Project): XcodeProjectFileProvider = EP_NAME.extensionList.first { it.isCompatible(project) }

    private val EP_NAME = ExtensionPointName.create<XcodeProjectFileProvider>("cidr.cocoa.xcodeProjectFileProvider")
  }

  val isImmediate: Boolean

  fun isCompatible(project: Project): Boolean

  fun findXcodeProjFile(project: Project, file: VirtualFile): File?
}
