package com.jetbrains.cidr.packagemanager.vcpkg.action

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace

/**
 * Reloads the CMake project once packages were installed to solve a CMake error, so CMake finds them.
 */
class ReloadCMakeAfterVcpkgInstallAction(private val project: Project) {
  fun run() {
    CMakeWorkspace.getInstance(project).scheduleReload(true)
  }
}
