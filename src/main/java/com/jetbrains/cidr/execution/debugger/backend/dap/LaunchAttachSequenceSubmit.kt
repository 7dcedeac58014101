/*
 * Runs launchAttachSequenceInner on singleThreadDispatcher inside scope and awaits it, converting
 * failures into driver exceptions.
 */
package com.jetbrains.cidr.execution.debugger.backend.dap

import java.util.concurrent.CompletableFuture
import com.intellij.diagnostic.rethrowControlFlowException
import kotlinx.coroutines.async

internal suspend fun DapDriver.launchAttachSequenceSubmit(sendLaunchOrAttach: () -> CompletableFuture<*>): Any? {
  try {
    return scope.async(singleThreadDispatcher) { launchAttachSequenceInner(sendLaunchOrAttach) }.await()
  }
  catch (e: Exception) {
    rethrowControlFlowException(e)
    // Control-flow exceptions propagate first; otherwise the prepared exception is thrown, falling
    // back to the original when it is null.
    throw prepareDebuggerDriverException(e) ?: e
  }
}
