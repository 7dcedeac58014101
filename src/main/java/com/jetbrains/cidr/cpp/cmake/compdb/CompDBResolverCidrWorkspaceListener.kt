/*
 * Removes the added compile-database resolve configurations when a CMake workspace shuts down.
 */
package com.jetbrains.cidr.cpp.cmake.compdb

import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.project.workspace.CidrWorkspace
import com.jetbrains.cidr.project.workspace.CidrWorkspaceListener

internal class CompDBResolverCidrWorkspaceListener : CidrWorkspaceListener {
  override fun shutdown(workspace: CidrWorkspace) {
    // Shutdowns of any other workspace kind are ignored.
    if(workspace !is CMakeWorkspace) return
    CompDBResolverService.getInstance(workspace.project).cleanResolves()
  }
}
