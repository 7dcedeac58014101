/*
 * These extension helpers read the CMake workspace's state from the CIDR workspace manager and
 * defer a block until that workspace is initialized or ready. Both properties look up the state on
 * every access instead of caching it. The two run functions hand the block and a disposable to
 * different waiter classes.
 */
@file:JvmName("CMakeWorkspaceInitializationUtil")

package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.project.workspace.CidrWorkspaceManager

val Project.isCMakeWorkspaceInitialized: Boolean
  get() {
    val cidrWorkspaceManager = CidrWorkspaceManager.getInstance(this)
    val cidrWorkspaceState = cidrWorkspaceManager.getState(CMakeWorkspace.getInstance(this))
    return cidrWorkspaceState.passedInitializationState
  }

val Project.isCMakeWorkspaceReady: Boolean
  get() {
    val cidrWorkspaceManager = CidrWorkspaceManager.getInstance(this)
    val cidrWorkspaceState = cidrWorkspaceManager.getState(CMakeWorkspace.getInstance(this))
    return cidrWorkspaceState.isReady
  }

/**
 * Unlike runAfterCMakeWorkspaceIsReady, this waits through the initialization waiter, which is a
 * different class from the ready waiter.
 */
fun Project.runAfterCMakeInitialized(disposable: Disposable, block: () -> Unit) {
  val waiter = CMakeWorkspaceInitializationWaiter(block, this)
  waiter.waitForInitialization(disposable)
}

/**
 * Runs [block] once the CMake workspace of this project is ready.
 */
fun Project.runAfterCMakeWorkspaceIsReady(disposable: Disposable, block: () -> Unit) {
  val waiter = CMakeWorkspaceReadyWaiter(block, this)
  waiter.waitForInitialization(disposable)
}
