// Stand-in for the host platform's Kotlin promise helpers (org.jetbrains.concurrency): the promise's state as properties.
package org.jetbrains.concurrency

val Promise<*>.isPending: Boolean
  get() = state == Promise.State.PENDING

/** Suspends until the promise is done: its result, or its error thrown. */
suspend fun <T> Promise<T>.await(): T = kotlinx.coroutines.suspendCancellableCoroutine { continuation ->
  onSuccess { continuation.resumeWith(Result.success(it)) }
  onError { continuation.resumeWith(Result.failure(it)) }
}
