/*
 * Waits on a Future from code that must stay cancellable, and reads completed futures without
 * blocking. The timed waitCancelAware polls the future in 10 ms slices, checking platform
 * cancellation between slices. It gives up on timeout or cancellation. Before polling it registers
 * a listener under a per-call disposable, and disposing that disposable in finally removes the
 * listener. Another helper runs a read-action computation under a modal progress started from the
 * dispatch thread.
 */
package com.jetbrains.cidr.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.progress.Cancellation
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.util.ProgressIndicatorUtils
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.ThrowableComputable
import com.jetbrains.cidr.CidrLogService
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.logging.Level

@Throws(ExecutionException::class)
fun <T> waitCancelAware(clangFuture: Future<T>, @NonNls waitingFor: String): T? {
  // Passing Long.MAX_VALUE also tells prepareIndicatorToBeCancelledByWA that there is no timeout.
  // Any TimeoutException is retried rather than propagated, so this overload only throws
  // ExecutionException.
  while (true) {
    try {
      return waitCancelAware(clangFuture, Long.MAX_VALUE, waitingFor)
    }
    catch (ignore: java.util.concurrent.TimeoutException) {
      // Should never happen, because overflow is unlikely; but let's loop.
    }
  }
}

@Throws(ExecutionException::class, TimeoutException::class)
fun <T> waitCancelAware(clangFuture: Future<T>, timeoutMs: Long, @NonNls waitingFor: String): T? {
  // Owns the write-action listener registered in prepareIndicatorToBeCancelledByWA, so that the
  // listener does not outlive this wait.
  val clangdActionHolder = Disposer.newDisposable(waitingFor)
  try {
    val start = System.currentTimeMillis()

    val indicator = prepareIndicatorToBeCancelledByWA(timeoutMs != Long.MAX_VALUE, clangdActionHolder)

    // Each pass first checks cancellation, which throws ProcessCanceledException, and then blocks
    // for at most 10 ms. The elapsed time is only compared after a slice times out, so with
    // timeoutMs = 100 the TimeoutException comes a little after 100 ms.
    while (!clangFuture.isDone) {
      checkCanceled()
      ProgressIndicatorUtils.checkCancelledEvenWithPCEDisabled(indicator)
      try {
        return clangFuture.get(10, TimeUnit.MILLISECONDS)
      }
      catch (ignore: java.util.concurrent.TimeoutException) {
        // No reason to log, this is our normal looping mechanics.
        if (System.currentTimeMillis() - start > timeoutMs) {
          throw TimeoutException("Waiting for $waitingFor takes more than $timeoutMs ms.")
        }
      }
    }
    // The loop only ends without returning when isDone was true, so this get does not block.
    assert(clangFuture.isDone) { "Must be done before get." }
    return clangFuture.get()
  }
  catch (ex: InterruptedException) {
    // Restores the interrupt flag for callers; the wait then returns null.
    Thread.currentThread().interrupt()
    CidrLogService.logOnce(Level.WARNING, "Interrupted", ex)
  }
  catch (ex: ExecutionException) {
    // A failure caused by ProcessCanceledException counts as a cancelled wait and yields null;
    // every other failure is rethrown.
    if (ex.cause !is ProcessCanceledException) throw ex
  }
  finally {
    Disposer.dispose(clangdActionHolder)
  }
  return null
}

/**
 * True only when the future has a value, so get will neither block nor throw.
 */
fun <T> isCompletedNormally(f: CompletableFuture<T>): Boolean =
  f.isDone && !f.isCancelled && !f.isCompletedExceptionally

/**
 * Returns null both when the future has not completed normally and when its value is null.
 */
fun <T> getIfCompletedNormally(future: CompletableFuture<T>): T? {
  if (isCompletedNormally(future)) {
    try {
      return future.get()
    }
    catch (ex: InterruptedException) {
      CidrLogService.LOG.warn("How is it possible?!", ex)
    }
    catch (ex: ExecutionException) {
      CidrLogService.LOG.warn("How is it possible?!", ex)
    }
  }
  return null
}

/**
 * After the progress check, a thread that already has read access also runs an empty read action
 * as a further cancellation point.
 */
fun checkCanceled() {
  ProgressManager.checkCanceled()

  val app = com.intellij.openapi.application.ApplicationManager.getApplication()
  if (app.isReadAccessAllowed) {
    app.runReadAction(Runnable { })
  }
}

/**
 * Must run on the dispatch thread. Without write access, the task runs in a prioritized read
 * action inside a cancellable synchronous progress with the given title. Under write access it
 * runs directly on the current thread.
 */
fun <T> computeUnderProgress(@Nls title: String, project: Project?, task: ThrowableComputable<T, out RuntimeException>): T? {
  ApplicationManager.getApplication().assertIsDispatchThread()
  if (!ApplicationManager.getApplication().isWriteAccessAllowed) {

    val wrappedTask = ThrowableComputable<T, RuntimeException?> {
      ProgressManager.getInstance().computePrioritized<T?, RuntimeException?> {
        // computes the task in a prioritized read action
        ReadAction.compute<T?, RuntimeException?>(task)
      }
    }
    return ProgressManager.getInstance().runProcessWithProgressSynchronously(wrappedTask, title, true, project)
  }

  return task.compute()
}

/**
 * Logs once when there is no indicator, no job and no timeout outside unit tests, because such a
 * wait could not end early. The write-action listener is added only off the dispatch thread while
 * read access is held. When both an indicator and a job exist, it cancels only the indicator. The
 * result is the indicator itself, possibly null.
 */
private fun prepareIndicatorToBeCancelledByWA(hasTimeout: Boolean, clangdActionHolder: Disposable): ProgressIndicator? {
  val app = ApplicationManager.getApplication()
  val indicator = ProgressManager.getInstance().progressIndicator
  val job = Cancellation.currentJob()
  if (indicator == null && job == null && !hasTimeout && !app.isUnitTestMode) {
    // Check that we don't use methods like waitCancelAware in contexts where it has no sense.
    val msg = "Not cancellable waiting?"
    CidrLogService.logOnce(Level.WARNING, msg, Exception(msg))
  }

  if (indicator != null || job != null) {
    if (!app.isDispatchThread && app.isReadAccessAllowed) {
      // Cancel the waiting when a write action is about to start.
      app.addApplicationListener(object : ApplicationListener {
        override fun beforeWriteActionStart(action: Any) {
          if (indicator != null) {
            if (indicator.isRunning) {
              indicator.cancel()
            }
          } else {
            if (job != null && job.isActive) {
              job.cancel(CancellationException("Canceled by waitCancelAware() because of write action"))
            }
          }
        }
      }, clangdActionHolder)
    }
  }
  return indicator
}

/**
 * The same wait as [waitCancelAware], called on the future.
 */
@Throws(ExecutionException::class)
@JvmName("waitCancelAwareOn")
fun <T> Future<T>.waitCancelAware(@NonNls waitingFor: String): T? = waitCancelAware(this, waitingFor)
