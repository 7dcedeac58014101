package com.jetbrains.cidr.cpp.execution.build

import com.intellij.execution.ExecutionException
import com.intellij.task.ProjectTaskRunner
import com.intellij.task.TaskRunnerResults
import com.jetbrains.cidr.cpp.CPPLog
import com.jetbrains.cidr.execution.ExecutionResult
import com.jetbrains.cidr.execution.build.CidrBuildResult
import org.jetbrains.concurrency.AsyncPromise

/**
 * Helpers shared by the CLion build task runners.
 */
object CLionBuildUtil {
  /**
   * Waits for the build result and hands it to the task promise: a canceled build is ABORTED, a
   * succeeded one SUCCESS, anything else (a failed build, or a build that could not run) FAILURE.
   */
  @JvmStatic
  fun handleProjectTaskResults(result: ExecutionResult<CidrBuildResult>, promise: AsyncPromise<ProjectTaskRunner.Result>) {
    val buildResult = try {
      result.get()
    }
    catch (e: ExecutionException) {
      CPPLog.LOG.warn(e)
      promise.setResult(TaskRunnerResults.FAILURE)
      return
    }
    promise.setResult(when {
                        buildResult.canceled -> TaskRunnerResults.ABORTED
                        buildResult.succeeded -> TaskRunnerResults.SUCCESS
                        else -> TaskRunnerResults.FAILURE
                      })
  }
}
