/*
 * Runs a supplied callback whenever a CMake workspace's state changes to a ready one, ignoring all
 * other kinds of workspace.
 */
package com.jetbrains.cidr.cpp.cmake.workspace

import com.jetbrains.cidr.project.workspace.CidrWorkspace
import com.jetbrains.cidr.project.workspace.CidrWorkspaceListener
import com.jetbrains.cidr.project.workspace.CidrWorkspaceState

class CMakeWorkspaceReadyListener(private val callBack: () -> Unit) : CidrWorkspaceListener {
  override fun workspaceStateChanged(workspace: CidrWorkspace,
                                     oldState: CidrWorkspaceState,
                                     newState: CidrWorkspaceState,
                                     allWorkspaces: Map<CidrWorkspace, CidrWorkspaceState>) {
    // The old state is not compared, so every change whose new state is ready fires the callback
    // again.
    if (workspace is CMakeWorkspace && newState.isReady) callBack()
  }
}
