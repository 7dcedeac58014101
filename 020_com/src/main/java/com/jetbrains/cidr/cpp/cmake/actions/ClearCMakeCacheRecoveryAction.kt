/*
 * Offers a recovery step that clears the CMake cache and reloads the project. It returns a future
 * that completes once the workspace reports the reload finished. canBeApplied limits it to project
 * scopes with an initialized workspace, and perform checks that again. perform subscribes to the
 * reload listener before scheduling the reload, and the listener disconnects itself on its first
 * callback.
 */
package com.jetbrains.cidr.cpp.cmake.actions

import com.intellij.ide.actions.cache.AsyncRecoveryResult
import com.intellij.ide.actions.cache.ProjectRecoveryScope
import com.intellij.ide.actions.cache.RecoveryAction
import com.intellij.ide.actions.cache.RecoveryScope
import com.jetbrains.cidr.cpp.CLionCMakeBundle
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspaceListener
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspaceReloadTask
import java.util.concurrent.CompletableFuture

class ClearCMakeCacheRecoveryAction : RecoveryAction {
  override val performanceRate: Int = 10000

  override val presentableName: String
    get() = CLionCMakeBundle.message("cmake.recovery.action.dropCacheAndReload")

  override val actionKey: String
    get() = "clear-cmake-cache-and-reload"

  override fun canBeApplied(recoveryScope: RecoveryScope): Boolean =
    recoveryScope is ProjectRecoveryScope && CMakeWorkspace.getInstance(recoveryScope.project).isInitialized

  override fun perform(recoveryScope: RecoveryScope): CompletableFuture<AsyncRecoveryResult> {
    val project = recoveryScope.project
    val result = CompletableFuture<AsyncRecoveryResult>()

    val workspace = CMakeWorkspace.getInstance(project)
    // The workspace can stop being initialized between canBeApplied and perform, so this case
    // fails the future instead of scheduling a reload.
    if (!workspace.isInitialized) {
      result.completeExceptionally(IllegalStateException("CMakeWorkspace isn't initialized"))
      return result
    }

    val connection = project.messageBus.connect()
    // Subscribing before scheduleReload means a reload that finishes quickly still reaches this
    // listener.
    connection.subscribe(CMakeWorkspaceListener.TOPIC, object : CMakeWorkspaceListener {
      override fun reloadingFinished(canceled: Boolean) {
        connection.disconnect()
        // Completes with an empty problem list whether or not the reload was canceled, since the
        // canceled flag is ignored.
        result.complete(AsyncRecoveryResult(recoveryScope, emptyList()))
      }
    })
    workspace.scheduleReload(CMakeWorkspaceReloadTask.clearCache().withExplicit(true))
    return result
  }
}
