/*
 * Writes a chosen connection mode into the shared debug target parameters, serving as a setter
 * callback for UI binding.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.jetbrains.cidr.cpp.execution.gdbserver.ConnectionMode

internal class ConnectionModeSetter(private val debugTargetParameters: DebugTargetParameters) : (ConnectionMode) -> Unit {
    override fun invoke(it: ConnectionMode) {
        debugTargetParameters.connectionMode = it
    }
}
