// Stand-in for the host platform's helper that lets control-flow exceptions pass a catch-all.
package com.intellij.openapi.diagnostic

import kotlin.coroutines.cancellation.CancellationException

fun rethrowControlFlowException(e: Throwable) {
  if (e is ControlFlowException || e is CancellationException) throw e
}

fun Throwable.isControlFlowException(): Boolean = this is ControlFlowException || this is CancellationException

@JvmName("rethrowControlFlowExceptionOfReceiver")
fun Throwable.rethrowControlFlowException() = rethrowControlFlowException(this)
