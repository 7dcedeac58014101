package com.jetbrains.cidr.cpp.compdb.project

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.compdb.CompDBWorkspace

/**
 * The startup work of a compilation database project: loads the workspace (unless the open
 * processor has already initialized it) and marks linked projects whose stored state is stale.
 */
internal class CompDBStartupRunnable(private val project: Project) : Runnable {
  override fun run() {
    if (project.isDisposed) return
    val workspace = CompDBWorkspace.getInstance(project) ?: return
    if (!workspace.isInitialized) {
      workspace.projectOpened()
    }
    workspace.checkInitialState()
  }
}
