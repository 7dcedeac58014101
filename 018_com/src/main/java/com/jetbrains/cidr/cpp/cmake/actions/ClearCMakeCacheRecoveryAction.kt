/*
 * Clears the CMake generated files and reloads the project's CMake workspace as an asynchronous
 * recovery step. It applies only to a project scope whose CMake workspace is initialized.
 * `perform` hands back a future that completes when the next reload-finished event arrives on the
 * project message bus.
 */
package com.jetbrains.cidr.cpp.cmake.actions

import com.intellij.ide.actions.cache.AsyncRecoveryResult
import com.intellij.ide.actions.cache.ProjectRecoveryScope
import com.intellij.ide.actions.cache.RecoveryAction
import com.intellij.ide.actions.cache.RecoveryScope
import com.jetbrains.cidr.cpp.CLionCMakeBundle
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspaceListener
import java.util.concurrent.CompletableFuture

class ClearCMakeCacheRecoveryAction : RecoveryAction {
  override val performanceRate: Int = 10_000
  override val presentableName: String
    get() = CLionCMakeBundle.message("cmake.recovery.action.dropCacheAndReload")
  override val actionKey: String
    get() = "clear-cmake-cache-and-reload"

  override fun canBeApplied(recoveryScope: RecoveryScope): Boolean {
    return recoveryScope is ProjectRecoveryScope
           && CMakeWorkspace.getInstance(recoveryScope.project).isInitialized
  }

  override fun perform(recoveryScope: RecoveryScope): CompletableFuture<AsyncRecoveryResult> {
    val project = recoveryScope.project
    val result = CompletableFuture<AsyncRecoveryResult>()
    val workspace = CMakeWorkspace.getInstance(project)
    // Fails through the returned future rather than throwing, so callers see the error the same
    // way as a normal result.
    if (!workspace.isInitialized) {
      result.completeExceptionally(IllegalStateException("CMakeWorkspace isn't initialized"))
      return result
    }

    // The listener is subscribed before the reload is scheduled so the finish event cannot be
    // missed; disconnecting in the callback makes it fire only once.
    val connection = project.messageBus.connect()
    connection.subscribe(CMakeWorkspaceListener.TOPIC, object : CMakeWorkspaceListener {
      override fun reloadingFinished(canceled: Boolean) {
        connection.disconnect()
        // Completes whether or not the reload was canceled, with an empty list of extra results.
        result.complete(AsyncRecoveryResult(recoveryScope, emptyList()))
      }
    })

    workspace.scheduleClearGeneratedFilesAndReload()
    return result
  }
}
