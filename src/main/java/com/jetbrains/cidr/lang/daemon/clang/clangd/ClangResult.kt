package com.jetbrains.cidr.lang.daemon.clang.clangd

import com.intellij.openapi.application.ApplicationManager
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * The answer to one clangd request, handed to a callback that may wait for it.
 */
class ClangResult<T>(private val myFuture: CompletableFuture<T>) {
  /**
   * The answer, waiting at most the given milliseconds; null when it does not come in time or the
   * request failed.
   */
  fun waitForResult(timeoutMs: Long): T? {
    return try {
      myFuture.get(timeoutMs, TimeUnit.MILLISECONDS)
    }
    catch (e: InterruptedException) {
      Thread.currentThread().interrupt()
      null
    }
    catch (e: ExecutionException) {
      null
    }
    catch (e: TimeoutException) {
      null
    }
    catch (e: CancellationException) {
      null
    }
  }

  /**
   * The answer, waiting as long as the request takes (30 seconds at most in unit tests); null when
   * the request failed.
   */
  fun waitForResult(): T? {
    return waitForResult(if (ApplicationManager.getApplication().isUnitTestMode) 30_000L else Long.MAX_VALUE)
  }

  /**
   * The answer as the type the caller names, waiting at most the given milliseconds; null when it
   * does not come in time or the request failed.
   */
  @Suppress("UNCHECKED_CAST")
  @JvmName("waitForResultAs")
  fun <R> waitForResult(timeoutMs: Long): R = waitForResult(timeoutMs) as R

  /**
   * The answer as the type the caller names, waiting as long as the request takes; null when the
   * request failed.
   */
  @Suppress("UNCHECKED_CAST")
  @JvmName("waitForResultAs")
  fun <R> waitForResult(): R = waitForResult() as R
}
