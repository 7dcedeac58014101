// Stand-in for the host platform's Future.await helper: suspends until a plain java.util.concurrent.Future is done.
package com.intellij.util.io

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future
import kotlinx.coroutines.future.await as awaitCompletable

suspend fun <T> Future<T>.await(): T {
  if (this is CompletableFuture<T>) return awaitCompletable()
  return runInterruptible(Dispatchers.IO) { get() }
}
