/*
 * Runs tryTerminateInner on singleThreadDispatcher within scope and awaits it; failures other than
 * control-flow exceptions become prepared driver exceptions.
 */
package com.jetbrains.cidr.execution.debugger.backend.dap

import com.intellij.diagnostic.rethrowControlFlowException
import kotlinx.coroutines.async

internal suspend fun DapDriver.tryTerminateSubmit(): Void? {
  try {
    return scope.async(singleThreadDispatcher) { tryTerminateInner() }.await()
  }
  catch (e: Exception) {
    rethrowControlFlowException(e)
    throw prepareDebuggerDriverException(e) ?: e
  }
}
