package com.jetbrains.cidr.execution.debugger.backend.dap

/**
 * How the driver talks to the debug adapter: over the adapter's stdin/stdout or over a local TCP port.
 */
sealed class DapCommunicationMethod {
  object Stdio : DapCommunicationMethod()

  data class Tcp(val port: Int) : DapCommunicationMethod()
}

/**
 * The index of the first kind, counting from [restartIndex], that [method] is: 0 for stdio, 1 for TCP.
 */
internal fun communicationIndex(method: DapCommunicationMethod, restartIndex: Int): Int {
  val kinds = listOf(DapCommunicationMethod.Stdio::class, DapCommunicationMethod.Tcp::class)
  for (index in restartIndex until kinds.size) {
    if (kinds[index].isInstance(method)) return index
  }
  return -1
}
