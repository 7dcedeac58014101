// Stand-in for the host platform's com.intellij.diagnostic helper that lets control-flow exceptions pass a catch-all.
package com.intellij.diagnostic

fun rethrowControlFlowException(e: Throwable) {
  com.intellij.openapi.diagnostic.rethrowControlFlowException(e)
}

@JvmName("rethrowIfControlFlow")
fun Throwable.rethrowControlFlowException() {
  com.intellij.openapi.diagnostic.rethrowControlFlowException(this)
}
