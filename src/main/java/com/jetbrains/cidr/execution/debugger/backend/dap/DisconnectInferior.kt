/*
 * Sends a DAP disconnect request on the driver's single-thread dispatcher, converting exceptions
 * the same way awaitSoftlyWithTimeout does.
 */
package com.jetbrains.cidr.execution.debugger.backend.dap

import com.intellij.diagnostic.rethrowControlFlowException
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.async
import org.eclipse.lsp4j.debug.DisconnectArguments

internal suspend fun DapDriver.disconnectInferior(terminateDebuggee: Boolean): CompletableFuture<Void> {
  try {
    val result = scope.async(singleThreadDispatcher) {
      val debugServer = server
      debugServer.disconnect(DisconnectArguments().apply {
        // The flag is set only when the server reports support for it; a null or false capability
        // leaves it unset.
        if (capabilities.value.supportTerminateDebuggee == true) {
          this@apply.terminateDebuggee = terminateDebuggee
        }
      })
    }.await()
    // This future is the server's pending reply, which is not awaited here.
    return result
  } catch (e: Exception) {
    rethrowControlFlowException(e)
    throw prepareDebuggerDriverException(e) ?: e
  }
}
