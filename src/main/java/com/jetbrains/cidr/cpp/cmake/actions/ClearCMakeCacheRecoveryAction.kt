/*
 * Provides a cache recovery step that clears CMake's generated files and reloads the project, and
 * it applies only to project scopes. canBeApplied requires an initialized CMake workspace. perform
 * checks that again and subscribes to workspace notifications before it schedules the
 * clear-and-reload. The returned future completes once reloading finishes and reports no
 * inconsistency problems.
 */
package com.jetbrains.cidr.cpp.cmake.actions

import com.intellij.ide.actions.cache.AsyncRecoveryResult
import com.intellij.ide.actions.cache.CacheInconsistencyProblem
import com.intellij.ide.actions.cache.ProjectRecoveryScope
import com.intellij.ide.actions.cache.RecoveryAction
import com.intellij.ide.actions.cache.RecoveryScope
import com.jetbrains.cidr.cpp.CLionCMakeBundle
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspaceListener
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import java.util.concurrent.CompletableFuture

class ClearCMakeCacheRecoveryAction : RecoveryAction {
  override val performanceRate: Int = 10_000

  override val presentableName: @Nls String
    get() = CLionCMakeBundle.message("cmake.recovery.action.dropCacheAndReload")

  override val actionKey: @NonNls String
    get() = "clear-cmake-cache-and-reload"

  override fun canBeApplied(recoveryScope: RecoveryScope): Boolean {
    if (recoveryScope !is ProjectRecoveryScope) {
      return false
    }
    return CMakeWorkspace.getInstance(recoveryScope.project).isInitialized
  }

  override fun perform(recoveryScope: RecoveryScope): CompletableFuture<AsyncRecoveryResult> {
    val project = recoveryScope.project
    val result = CompletableFuture<AsyncRecoveryResult>()
    val workspace = CMakeWorkspace.getInstance(project)
    // If the workspace is not initialized here, the future fails at once rather than waiting for a
    // reload that is never scheduled.
    if (!workspace.isInitialized) {
      result.completeExceptionally(IllegalStateException("CMakeWorkspace isn't initialized"))
      return result
    }

    // The subscription comes before the reload is scheduled, so a fast reload is not missed. The
    // first reloadingFinished disconnects it, so later reloads do not touch the completed future.
    // A canceled reload also completes normally, with an empty list.
    val connection = project.getMessageBus().connect()
    connection.subscribe(
      CMakeWorkspaceListener.TOPIC,
      object : CMakeWorkspaceListener {
        override fun reloadingFinished(canceled: Boolean) {
          connection.disconnect()
          result.complete(AsyncRecoveryResult(recoveryScope, listOf()))
        }
      })

    workspace.scheduleClearGeneratedFilesAndReload()
    return result
  }

  override fun performSync(recoveryScope: RecoveryScope): MutableList<CacheInconsistencyProblem> = super.performSync(recoveryScope)
}
