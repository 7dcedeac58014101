/*
 * Bridges blocking callers and coroutines: most helpers start a cancellable blocking coroutine,
 * switch to the IO or EDT dispatcher and return the block's result to the waiting thread.
 * runProcessOnIO keeps cancellation from interrupting a captured process run.
 * withProcessHandleDestroy ties a process handler's lifetime to a coroutine scope, so the process
 * is destroyed on normal exit, failure or cancellation.
 */
@file:JvmName("CidrCoroutineHelper")

package com.jetbrains.cidr.execution

import com.intellij.execution.ExecutionException
import com.intellij.execution.process.CapturingProcessRunner
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessOutput
import com.intellij.openapi.application.EDT
import com.intellij.openapi.progress.Cancellation
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.blockingContextScope
import com.intellij.openapi.progress.blockingContextToIndicator
import com.intellij.openapi.progress.checkCanceled
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ThrowableComputable
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun <T> runWithContextPropagationAndIndicator(block: () -> T): T =
  runBlockingCancellable {
    withContext(Dispatchers.IO) {
      /*
       * Runs the block:
       * - as "blockingContext"
       * - as "withIndicator"
       *
       * This also brings:
       * - context propagation
       * - computation cancellation
       */
      blockingContextScope {
        blockingContextToIndicator {
          block()
        }
      }
    }
  }

@Throws(ExecutionException::class)
fun <T> runComputableWithModalProgressBlocking(project: Project,
                                               title: String,
                                               computable: ThrowableComputable<T, ExecutionException>): T {
  // Shows a modal progress dialog with the given title while computable runs, and returns its
  // value.
  return runWithModalProgressBlocking(project, title) {
    computable.compute()
  }
}

fun <T> runOnEDT(computable: Runnable) {
  // The calling thread blocks until the runnable finishes on the event dispatch thread.
  runBlockingCancellable {
    withContext(Dispatchers.EDT) {
      computable.run()
    }
  }
}

@Throws(ExecutionException::class)
fun <T> runOnEDT(computable: ThrowableComputable<T, ExecutionException>): T {
  return runBlockingCancellable {
    withContext(Dispatchers.EDT) {
      computable.compute()
    }
  }
}

fun <T> runOnEDT(block: () -> T): T {
  return runBlockingCancellable {
    withContext(Dispatchers.EDT) {
      block()
    }
  }
}

@Throws(Throwable::class)
fun <T, E : Throwable?> runOnIO(computable: ThrowableComputable<T, E>): T {
  return runBlockingCancellable {
    withContext(Dispatchers.IO) {
      computable.compute()
    }
  }
}

fun runProcessOnIO(runner: CapturingProcessRunner, indicator: ProgressIndicator?, timeout: Int): ProcessOutput {
  val callable = {
    if (indicator == null) runner.runProcess(timeout) else runner.runProcess(indicator, timeout)
  }

  // With the registry flag on, the process runs on the IO dispatcher under NonCancellable, so
  // coroutine cancellation cannot stop it midway; otherwise it runs on the current thread inside a
  // non-cancelable section.
  if (Registry.`is`("cidr.run.processes.on.io")) {
    return runBlockingCancellable {
      withContext(Dispatchers.IO + NonCancellable) {
        callable()
      }
    }
  }
  else {
    return Cancellation.withNonCancelableSection().use {
      callable()
    }
  }
}

suspend fun <T, Handler : ProcessHandler> withProcessHandleDestroy(
  processHandlerSupplier: suspend () -> Handler,
  block: suspend CoroutineScope.(Handler) -> T
): T {

  return coroutineScope {

    val processHandlerRef = AtomicReference<Handler>()

    // UNDISPATCHED makes the watcher reach its try block at once, so a scope cancellation at any
    // later point runs the finally that destroys the stored handler.
    val job = launch(start = CoroutineStart.UNDISPATCHED) {
      try {
        awaitCancellation()
      }
      finally {
        processHandlerRef.get()?.destroyProcess()
      }
    }
    try {
      withContext(Dispatchers.IO) {
        // don't leak process if cancellation occurred
        withContext(NonCancellable) {
          // The supplier runs under NonCancellable, so a handler it creates is stored even if
          // cancellation arrives meanwhile, and both finally blocks can destroy it.
          processHandlerRef.set(processHandlerSupplier())
        }

        // Stops before block runs if cancellation arrived while the handler was being created.
        checkCanceled()
        block(processHandlerRef.get())
      }
    }
    finally {
      val processHandler = processHandlerRef.get()
      processHandler?.let { destroyProcessNoThreadLeak(it) }

      // coroutineScope only returns once the watcher is cancelled; without this, awaitCancellation
      // would keep the scope waiting forever.
      job.cancel()
    }
  }
}

private suspend fun <Handler : ProcessHandler> destroyProcessNoThreadLeak(handler: Handler) {
  // Only a handler that is not yet start-notified, terminated or terminating gets startNotify; any
  // other handler goes straight to destroyProcess.
  if (!handler.isStartNotified && !handler.isProcessTerminated && !handler.isProcessTerminating){
    // don't leak open thread if nobody started this handler
    withContext(NonCancellable) {
      handler.startNotify()
    }
  }
  handler.destroyProcess()
}
