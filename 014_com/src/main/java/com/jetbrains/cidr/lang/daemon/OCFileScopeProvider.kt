package com.jetbrains.cidr.lang.daemon

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Whether a file lies in the project's sources or libraries, as far as code insight is concerned.
 */
enum class ProjectSourceLocationKind {
  PROJECT_OR_LIBRARY_SOURCE,
  OUT_OF_PROJECT_OR_LIBRARY_SOURCE
}

/**
 * The application service that tells where a file lies relative to the project's sources.
 */
interface OCFileScopeProvider {
  fun getProjectSourceLocationKind(project: Project, file: VirtualFile): ProjectSourceLocationKind

  companion object {
    @JvmName("getKind")
    fun getProjectSourceLocationKind(project: Project, file: VirtualFile): ProjectSourceLocationKind =
      ApplicationManager.getApplication().getService(OCFileScopeProvider::class.java).getProjectSourceLocationKind(project, file)
  }
}
