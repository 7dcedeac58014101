// Stand-in for the host platform's coroutine progress bridges: blocking and indicator helpers.
package com.intellij.openapi.progress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking

/** Throws when the calling coroutine is cancelled. */
suspend fun checkCanceled() {
  currentCoroutineContext().ensureActive()
}

/** Runs the action under a fresh indicator that is cancelled when the calling coroutine is. */
suspend fun <T> coroutineToIndicator(action: (ProgressIndicator) -> T): T {
  val indicator = EmptyProgressIndicator()
  val handle = currentCoroutineContext()[Job]?.invokeOnCompletion { if (it != null) indicator.cancel() }
  try {
    var result: Result<T>? = null
    ProgressManager.getInstance().runProcess({ result = runCatching { action(indicator) } }, indicator)
    return result!!.getOrThrow()
  }
  finally {
    handle?.dispose()
  }
}

fun <T> runBlockingCancellable(action: suspend CoroutineScope.() -> T): T = runBlocking { action() }

fun <T> runBlockingMaybeCancellable(action: suspend CoroutineScope.() -> T): T = runBlocking { action() }

/** The parent of the coroutines launched in the threads' scopes: the open host keeps running while they work. */
private val threadScopesJob = kotlinx.coroutines.SupervisorJob()

/** The scope of the work the current thread does (an action's, for one); [awaitThreadScopes] waits for what it launched. */
fun currentThreadCoroutineScope(): CoroutineScope = CoroutineScope(threadScopesJob)

/** Waits until the coroutines launched so far in the threads' scopes have ended. */
fun awaitThreadScopes() = runBlocking { threadScopesJob.children.toList().forEach { it.join() } }

/** Runs blocking code from a coroutine; here directly on the calling thread. */
suspend fun <T> blockingContext(action: () -> T): T = action()

/** Runs blocking code with the calling coroutine's context as the thread's context; here directly. */
suspend fun <T> blockingContextScope(action: () -> T): T = action()

/** Runs blocking code under a progress indicator bound to the current context; here directly. */
fun <T> blockingContextToIndicator(action: () -> T): T = action()
