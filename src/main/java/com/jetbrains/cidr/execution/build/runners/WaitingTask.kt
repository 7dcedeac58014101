/*
 * Shows a cancellable waiting task while a build session sits in its queue. It publishes its own
 * indicator through waitingIndicator, which BackgroundableProjectTaskRunner blocks on, and then
 * polls executionStarted until the runner signals that it has begun. Cancelling this indicator
 * ends the loop with ProcessCanceledException; the runner then sees the cancellation and does not
 * start the build.
 */
package com.jetbrains.cidr.execution.build.runners

import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.FutureResult
import com.jetbrains.cidr.CidrRunnerBundle
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

internal class WaitingTask(
  project: Project,
  val waitingIndicator: FutureResult<ProgressIndicator>,
  val executionStarted: Future<Boolean>
) : Task.Backgroundable(
  project,
  CidrRunnerBundle.message("build.waiting"),
  true
) {
  override fun run(indicator: ProgressIndicator) {
    // Must run before the loop, because the background runner blocks until this value is set.
    waitingIndicator.set(indicator)

    try {
      while (true) {
        indicator.checkCanceled()
        try {
          // Polls every 100 ms, so a user cancel is noticed within about that time by
          // checkCanceled.
          executionStarted[100, TimeUnit.MILLISECONDS]
          // The task executor has started, it can manage cancellation stuff itself
          return
        }
        catch (e: TimeoutException) {
          // not started yet, keep polling
        }
      }
    }
    catch (ex: CancellationException) {
      throw ProcessCanceledException(ex)
    }
    catch (ex: InterruptedException) {
      throw ProcessCanceledException(ex)
    }
    catch (ex: ExecutionException) {
      LOG.error(ex)
      throw ProcessCanceledException(ex)
    }
  }
}
