package com.jetbrains.cidr.lang.daemon

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Tells whether a file belongs to the project's sources or libraries; the first registered
 * provider answers.
 */
interface OCFileScopeProvider {
  fun getProjectSourceLocationKind(project: Project, file: VirtualFile): ProjectSourceLocationKind

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<OCFileScopeProvider> = ExtensionPointName.create("cidr.lang.fileScopeProvider")

    /** UNKNOWN when no provider is registered. */
    fun getProjectSourceLocationKind(project: Project, file: VirtualFile): ProjectSourceLocationKind =
      EP_NAME.extensionList.firstOrNull()?.getProjectSourceLocationKind(project, file) ?: ProjectSourceLocationKind.UNKNOWN

    @JvmStatic
    fun isInProjectSourcesOrLibraries(project: Project, file: VirtualFile?): Boolean =
      file != null && getProjectSourceLocationKind(project, file) == ProjectSourceLocationKind.PROJECT_OR_LIBRARY_SOURCE
  }
}
