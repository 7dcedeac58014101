/*
 * Waits for a Future while polling the current progress indicator or coroutine job for
 * cancellation, and can also cancel that wait when a write action is pending. It also offers
 * helpers that sort CompletableFuture outcomes into normal, exceptional and cancel-caused. Every
 * public wait funnels into waitImpl, and the untimed overloads pass Long.MAX_VALUE as the timeout.
 * waitImpl polls the future in 10 ms slices with cancellation checks between them, and maps a
 * ProcessCanceledException-caused failure or an interruption to null.
 */
package com.jetbrains.cidr.util

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.ex.ApplicationManagerEx
import com.intellij.openapi.progress.Cancellation
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.util.ProgressIndicatorUtils
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ThrowableComputable
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.cidr.CidrLogService

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.logging.Level

import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls

/**
 * Untimed wait: any TimeoutException from the timed overload is swallowed and the wait restarts.
 */
@Throws(ExecutionException::class)
fun <T> waitCancelAware(clangFuture: Future<T>, @NonNls waitingFor: String): T? {
  while (true) {
    try {
      return waitCancelAware(clangFuture, Long.MAX_VALUE, waitingFor)
    }
    catch (ignored: TimeoutException) {
      // retry
    }
  }
}

/**
 * Returns null if the future failed with a PCE
 */
@Throws(ExecutionException::class, TimeoutException::class)
fun <T> waitCancelAware(clangFuture: Future<T>, timeoutMs: Long, @NonNls waitingFor: String): T? =
  waitImpl(clangFuture, timeoutMs, waitingFor, false /*don't cancelByWA*/)

/**
 * Same retry loop as the untimed waitCancelAware, but it goes through the write-action-aware
 * variant.
 */
@Throws(ExecutionException::class)
fun <T> waitCancelAndWriteActionAware(clangFuture: Future<T>, @NonNls waitingFor: String): T? {
  while (true) {
    try {
      return waitCancelAndWriteActionAware(clangFuture, Long.MAX_VALUE, waitingFor)
    }
    catch (ignored: TimeoutException) {
      // retry
    }
  }
}

/**
 * Cancels the current indicator or job when a write action is pending.
 * Returns null if the future failed with a PCE
 */
@Throws(ExecutionException::class, TimeoutException::class)
fun <T> waitCancelAndWriteActionAware(clangFuture: Future<T>, timeoutMs: Long, @NonNls waitingFor: String): T? =
  waitImpl(clangFuture, timeoutMs, waitingFor, true /*cancelByWA*/)

/**
 * Waits until a "future" is complete or the current Job/ProgressIndicator is cancelled.
 *
 * @return The execution result or null if the "future" failed with a PCE or the wait was interrupted.
 *
 * @throws TimeoutException if the timeout is exceeded but the "future" is not done yet.
 */
@Throws(ExecutionException::class, TimeoutException::class)
private fun <T> waitImpl(clangFuture: Future<T>, timeoutMs: Long, @NonNls waitingFor: String, cancelByWA: Boolean): T? {
  try {
    val start = System.currentTimeMillis()
    // May be null under the job-based cancellation model, so both models are handled below.
    val indicator = ProgressManager.getInstance().progressIndicator

    // Long.MAX_VALUE marks "no timeout", so untimed waits warn when neither an indicator nor a job
    // exists.
    warnIfNotCancellable(indicator, timeoutMs != Long.MAX_VALUE)

    // Evaluated once: false on the EDT or under write access, otherwise true only while read
    // access is held.
    val cancelByPendingWA = cancelByWA && canBeCancelledByWriteAction()
    while (!clangFuture.isDone) {
      if (cancelByPendingWA) {
        // Cancels the indicator or job, so the cancellation checks that follow throw.
        cancelIfWriteActionPending(indicator)
      }

      // A ProcessCanceledException thrown here is not caught in this function and reaches the
      // caller.
      checkCanceled()

      // Still detects a cancelled indicator where ProcessCanceledException checks are disabled.
      ProgressIndicatorUtils.checkCancelledEvenWithPCEDisabled(indicator)

      try {
        // The short slice bounds how long a cancellation or pending write action goes unnoticed.
        return clangFuture.get(10, TimeUnit.MILLISECONDS)
      }
      catch (ignored: TimeoutException) {
        // continue waiting
      }
      // Checked after each slice, so the wait can overrun timeoutMs by roughly one slice.
      if (System.currentTimeMillis() - start > timeoutMs) {
        // throw timeout even if both timeout and PCE happen
        throw TimeoutException("Waiting for $waitingFor takes more than $timeoutMs ms.")
      }
    }

    //noinspection ConstantConditions
    assert(clangFuture.isDone) { "Must be done before get." }

    // Does not block here; a cancelled future makes get throw CancellationException, which
    // propagates.
    return clangFuture.get()
  }
  catch (ex: InterruptedException) {
    // Restores the interrupt flag cleared by the interrupted get, then falls through to return
    // null.
    Thread.currentThread().interrupt()
    CidrLogService.logOnce(Level.WARNING, "Interrupted", ex)
  }
  catch (ex: ExecutionException) {
    // A producer failing with ProcessCanceledException yields null; any other cause is rethrown
    // unchanged.
    if (ex.cause !is ProcessCanceledException) {
      throw ex
    }
  }
  return null
}

/**
 * True for a cancelled future, or one whose failure, unwrapped from get's ExecutionException, is a
 * ProcessCanceledException.
 */
fun <T> isCompletedByCancel(f: CompletableFuture<T>): Boolean {
  if (f.isCancelled) {
    return true
  }
  if (f.isCompletedExceptionally) {
    try {
      f.get()
    }
    catch (ex: Throwable) {
      return ex is ExecutionException && ex.cause is ProcessCanceledException
    }
  }
  return false
}

fun <T> isCompletedExceptionally(f: CompletableFuture<T>): Boolean =
  f.isDone && f.isCompletedExceptionally

/**
 * CompletableFuture counts cancellation as exceptional completion, so a cancelled future is not
 * normal here.
 */
fun <T> isCompletedNormally(f: CompletableFuture<T>): Boolean =
  f.isDone && !f.isCompletedExceptionally

/**
 * get cannot block once the future has completed normally; the caught branches only log, then
 * return null.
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

fun checkCanceled() {
  ProgressManager.checkCanceled()

  val app = ApplicationManager.getApplication()
  // Runs an empty read action, which the inline note marks as a likely point for a pending
  // ProcessCanceledException to surface.
  if (app.isReadAccessAllowed /* a good chance to have PCE */) {
    app.runReadAction {}
  }
}

/**
 * Must run on the EDT. Without write access, it runs the task in a prioritized read action under
 * synchronous modal progress. Under a write action, it runs the task directly with no progress.
 */
@ApiStatus.Obsolete
fun <T> computeUnderProgress(@Nls title: String, project: Project?, task: ThrowableComputable<T, out RuntimeException>): T? {
  ThreadingAssertions.assertEventDispatchThread()
  if (!ApplicationManager.getApplication().isWriteAccessAllowed) {
    return ProgressManager.getInstance().runProcessWithProgressSynchronously(
      ThrowableComputable {
        ProgressManager.getInstance().computePrioritized(ThrowableComputable { ReadAction.compute(task) })
      } as ThrowableComputable<T, RuntimeException>,
      title, true, project
    )
  }
  else {
    return task.compute()
  }
}

private fun warnIfNotCancellable(indicator: ProgressIndicator?, hasTimeout: Boolean) {
  // The warning fires only when nothing can end the wait: no indicator, no job and no timeout.
  if (indicator != null || hasTimeout || Cancellation.currentJob() != null) {
    return
  }

  // no indicator, no timeout and no job: let's warn

  if (ApplicationManager.getApplication().isUnitTestMode) {
    return
  }

  val msg = "Not cancellable waiting"
  val logLevel = Level.SEVERE

  CidrLogService.logOnce(logLevel, msg, Exception(msg))
}

/**
 * Log-and-refuse on the EDT or under a write action; otherwise write-action cancellation applies
 * only when read access is held.
 */
private fun canBeCancelledByWriteAction(): Boolean {
  val app = ApplicationManager.getApplication()
  if (app.isDispatchThread) {
    if (!app.isUnitTestMode) {
      val msg = "waitCancelAndWriteActionAware() on EDT"
      CidrLogService.logOnce(Level.SEVERE, msg, Exception(msg))
    }
    return false
  } else if (app.isWriteAccessAllowed) {
    if (!app.isUnitTestMode) {
      val msg = "waitCancelAndWriteActionAware() under a write action"
      CidrLogService.logOnce(Level.SEVERE, msg, Exception(msg))
    }
    return false
  }

  return app.isReadAccessAllowed
}

private fun cancelIfWriteActionPending(indicator: ProgressIndicator?) {
  if (!ApplicationManagerEx.getApplicationEx().isWriteActionPending) {
    return
  }
  // The indicator takes precedence over the job; only a running indicator or an active job is
  // cancelled.
  if (indicator != null) { // old TC model
    if (indicator.isRunning) {
      indicator.cancel()
    }
  } else { // new TC model
    val job = Cancellation.currentJob()
    if (job != null && job.isActive) {
      job.cancel(CancellationException("Canceled by waitCancelAware() because of write action"))
    }
  }
}
