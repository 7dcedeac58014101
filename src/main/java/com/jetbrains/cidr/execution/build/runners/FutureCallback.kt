/*
 * Bridges a task callback to a CompletableFuture. Each result goes to the wrapped callback, if
 * there is one. The future is then cancelled on abort, or completed with true exactly when no
 * errors were reported.
 */
package com.jetbrains.cidr.execution.build.runners

import com.intellij.task.ProjectTaskManager
import com.intellij.task.ProjectTaskNotification
import com.intellij.task.ProjectTaskResult
import java.util.concurrent.CompletableFuture

class FutureCallback(val basicCallback: ProjectTaskNotification?, val future: CompletableFuture<Boolean>) : ProjectTaskNotification {
  override fun finished(executionResult: ProjectTaskResult) {
    basicCallback?.finished(executionResult)
    if (executionResult.isAborted) {
      future.cancel(false)
    }
    else {
      future.complete(executionResult.errors == 0)
    }
  }

  companion object {
    @JvmStatic
    fun toDeprecatedResult(result: ProjectTaskManager.Result): ProjectTaskResult {
      // Any errors collapse to a count of 1, and the last count is always 0.
      return ProjectTaskResult(result.isAborted, if (result.hasErrors()) 1 else 0, 0)
    }
  }
}
