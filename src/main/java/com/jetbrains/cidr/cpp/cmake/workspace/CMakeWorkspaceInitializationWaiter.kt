package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.project.workspace.CidrWorkspace
import com.jetbrains.cidr.project.workspace.CidrWorkspaceListener
import com.jetbrains.cidr.project.workspace.CidrWorkspaceManager
import com.jetbrains.cidr.project.workspace.CidrWorkspaceState
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs [block] once the project's CMake workspace has passed initialization: at once when it
 * already has, else when the workspace manager reports such a state. The block runs at most once,
 * and not after [waitForInitialization]'s disposable is disposed.
 */
internal open class CMakeWorkspaceInitializationWaiter(private val block: () -> Unit, private val project: Project) {
  private val done = AtomicBoolean()

  /** Whether the workspace in [state] is far enough for the block to run. */
  protected open fun isReached(state: CidrWorkspaceState): Boolean = state.passedInitializationState

  /** The listener that calls [onReached] when the CMake workspace reaches such a state. */
  protected open fun createListener(onReached: () -> Unit): CidrWorkspaceListener = object : CidrWorkspaceListener {
    override fun workspaceStateChanged(workspace: CidrWorkspace,
                                       oldState: CidrWorkspaceState,
                                       newState: CidrWorkspaceState,
                                       allWorkspaces: Map<CidrWorkspace, CidrWorkspaceState>) {
      if (workspace is CMakeWorkspace && isReached(newState)) onReached()
    }
  }

  private fun isInitialized(workspace: CidrWorkspace): Boolean =
    CidrWorkspaceManager.getInstance(project).getInitializedWorkspaces().contains(workspace)

  fun waitForInitialization(disposable: Disposable) {
    val workspace = CMakeWorkspace.getInstance(project)
    val connection = project.messageBus.connect(disposable)
    connection.subscribe(CidrWorkspaceListener.TOPIC, createListener {
      connection.disconnect()
      runOnce()
    })
    // Checked after subscribing, so a state reached in between is not missed.
    if (isInitialized(workspace) && isReached(CidrWorkspaceManager.getInstance(project).getState(workspace))) {
      connection.disconnect()
      runOnce()
    }
  }

  private fun runOnce() {
    if (done.compareAndSet(false, true)) block()
  }
}

/**
 * As [CMakeWorkspaceInitializationWaiter], but waits until the workspace is ready (its model
 * loaded, with or without success).
 */
internal class CMakeWorkspaceReadyWaiter(block: () -> Unit, project: Project) : CMakeWorkspaceInitializationWaiter(block, project) {
  override fun isReached(state: CidrWorkspaceState): Boolean = state.isReady

  override fun createListener(onReached: () -> Unit): CidrWorkspaceListener = CMakeWorkspaceReadyListener(onReached)
}
