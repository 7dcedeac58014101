/*
 * Reads the connection mode from the debug target parameters fresh on every call, without caching
 * it.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.jetbrains.cidr.cpp.execution.gdbserver.ConnectionMode

internal class ConnectionModeGetter(private val debugTargetParameters: DebugTargetParameters) : () -> ConnectionMode {
  override fun invoke(): ConnectionMode = debugTargetParameters.connectionMode
}
