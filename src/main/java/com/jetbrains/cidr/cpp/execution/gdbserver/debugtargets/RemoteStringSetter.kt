/*
 * Writes edited gdb remote string text back into the debug target parameters.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

internal class RemoteStringSetter(private val debugTargetParameters: DebugTargetParameters) : (String) -> Unit {
    override fun invoke(it: String) {
        debugTargetParameters.gdbRemoteString = it
    }
}
