/*
 * When a project closes, this unloads its CMake workspace, but only if that service already exists
 * and should load for the project.
 */
package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectCloseListener

class CMakeProjectCloseListener : ProjectCloseListener {
  override fun projectClosed(project: Project) {
    // This is null when the service was never created, so closing a project never creates it.
    val cMakeWorkspace = project.getServiceIfCreated(CMakeWorkspace::class.java)
    if (cMakeWorkspace != null && cMakeWorkspace.shouldLoadWorkspaceForProject()) {
      cMakeWorkspace.unload(true)
    }
  }
}
