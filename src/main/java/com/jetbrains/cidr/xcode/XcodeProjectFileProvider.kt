package com.jetbrains.cidr.xcode

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

interface XcodeProjectFileProvider {
    /**
     * @return true - if this provider tries to find an Xcode.project file immediately
     * and false if project takes some time to tell which Xcode.project it loads or doesn't have a single Xcode.project
     * (in this case it should introduce a similar interface by itself)
     */
    val isImmediate: Boolean
    /**
     * Returns null when no Xcode project file can be determined for the given file.
     */
    fun findXcodeProjFile(project: Project, file: VirtualFile): File?

    companion object {
        private val EP_NAME = ExtensionPointName.create<XcodeProjectFileProvider>("cidr.cocoa.xcodeProjectFileProvider")

        @JvmStatic
        fun getInstance(): XcodeProjectFileProvider {
            // Only the first registered provider is used; with none registered first() throws
            // NoSuchElementException.
            return EP_NAME.extensionList.first()
        }
    }
}
