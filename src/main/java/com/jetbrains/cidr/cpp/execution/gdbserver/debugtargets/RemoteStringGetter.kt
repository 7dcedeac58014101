/*
 * Returns the gdb remote string held in the debug target parameters for binding.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

internal class RemoteStringGetter(private val debugTargetParameters: DebugTargetParameters) : () -> String {
    override fun invoke(): String {
        return debugTargetParameters.gdbRemoteString
    }
}
