/*
 * Starts a compile-database scan, tagged RELOAD, each time a CMake reload completes.
 */
package com.jetbrains.cidr.cpp.cmake.compdb

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspaceListener

internal class CompDBResolverCMakeWorkspaceListener(val project: Project) : CMakeWorkspaceListener {
  override fun reloadingFinished(canceled: Boolean) {
    // A canceled reload may leave no fresh build output, so no scan is started.
    if (canceled) return
    CompDBResolverService.getInstance(project).scanAndAddResolves(CompDBScanSource.RELOAD)
  }
}
