/*
 * Resolves the Xcode project file from the project's Xcode metadata, ignoring the passed file, and
 * reports itself as immediate; returns null when the metadata has no project or workspace file.
 */
package com.jetbrains.cidr.xcode

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.xcode.model.XcodeMetaData
import java.io.File

class XcodeProjectFileProviderImpl : XcodeProjectFileProvider {
    override fun findXcodeProjFile(project: Project, file: VirtualFile): File? {
        return XcodeMetaData.getInstance(project).getProjectOrWorkspaceFile()?.let { VfsUtil.virtualToIoFile(it) }
    }

    override val isImmediate: Boolean
        get() = true
}
