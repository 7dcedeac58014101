package com.jetbrains.cidr.project.workspace

import com.intellij.util.messages.Topic

/**
 * Told when a workspace is initialized or shut down, and when the state of the workspaces changes.
 */
interface CidrWorkspaceListener {
  fun initialized(workspace: CidrWorkspace) {}

  fun shutdown(workspace: CidrWorkspace) {}

  fun workspaceStateChanged(workspace: CidrWorkspace,
                            oldState: CidrWorkspaceState,
                            newState: CidrWorkspaceState,
                            allWorkspaces: Map<CidrWorkspace, CidrWorkspaceState>) {}

  companion object {
    @JvmField
    val TOPIC: Topic<CidrWorkspaceListener> = Topic.create("CidrWorkspaceListener", CidrWorkspaceListener::class.java)
  }
}

/**
 * A listener told only about workspaces of one class.
 */
abstract class ParameterizedCidrWorkspaceListener<T : CidrWorkspace>(private val workspaceClass: Class<T>) : CidrWorkspaceListener {
  final override fun initialized(workspace: CidrWorkspace) {
    if (workspaceClass.isInstance(workspace)) initializedT(workspaceClass.cast(workspace))
  }

  final override fun shutdown(workspace: CidrWorkspace) {
    if (workspaceClass.isInstance(workspace)) shutdownT(workspaceClass.cast(workspace))
  }

  open fun initializedT(workspace: T) {}

  open fun shutdownT(workspace: T) {}
}
