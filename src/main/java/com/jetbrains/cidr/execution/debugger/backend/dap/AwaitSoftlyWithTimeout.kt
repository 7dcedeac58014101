/*
 * Waits for the future in the driver scope on its single-thread dispatcher, returning null on
 * timeout instead of throwing.
 */
package com.jetbrains.cidr.execution.debugger.backend.dap

import com.intellij.diagnostic.rethrowControlFlowException
import java.util.concurrent.CompletableFuture
import kotlin.time.Duration
import kotlinx.coroutines.async
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Returns null if [future] does not complete within [timeout].
 */
internal suspend fun DapDriver.awaitSoftlyWithTimeout(timeout: Duration, future: CompletableFuture<Unit>): Unit? {
  try {
    return scope.async(singleThreadDispatcher) {
      withTimeoutOrNull(timeout) {
        future.await()
      }
    }.await()
  } catch (e: Exception) {
    // Control-flow exceptions propagate unchanged.
    rethrowControlFlowException(e)
    // Falls back to the original exception when no driver exception is produced.
    throw prepareDebuggerDriverException(e) ?: e
  }
}
