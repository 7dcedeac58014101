package com.jetbrains.cidr.execution.build

import com.intellij.execution.ExecutionException
import com.intellij.task.ProjectTaskRunner
import com.intellij.task.TaskRunnerResults
import com.jetbrains.cidr.execution.ExecutionResult
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise

/** Hands build results on to the project task API. */
object CidrBuildUtil {
  /**
   * Waits for the build result and sets it on the task promise: a canceled build is ABORTED, a
   * succeeded one SUCCESS, anything else (a failed build, or a build that could not run) FAILURE.
   */
  @JvmStatic
  fun handleProjectTaskResults(result: ExecutionResult<CidrBuildResult>, promise: AsyncPromise<ProjectTaskRunner.Result>) {
    val buildResult = try {
      result.get()
    }
    catch (e: ExecutionException) {
      CidrBuild.LOG.warn(e)
      promise.setResult(TaskRunnerResults.FAILURE)
      return
    }
    promise.setResult(when {
                        buildResult.canceled -> TaskRunnerResults.ABORTED
                        buildResult.succeeded -> TaskRunnerResults.SUCCESS
                        else -> TaskRunnerResults.FAILURE
                      })
  }

  /** A task promise that completes, without blocking the caller, when the build result does. */
  @JvmStatic
  fun toPromise(result: ExecutionResult<CidrBuildResult>): Promise<ProjectTaskRunner.Result> {
    val promise = AsyncPromise<ProjectTaskRunner.Result>()
    result.asCompletableFuture().whenComplete { _, _ -> handleProjectTaskResults(result, promise) }
    return promise
  }
}
