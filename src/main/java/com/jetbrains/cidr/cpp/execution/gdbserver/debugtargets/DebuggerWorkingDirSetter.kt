/*
 * Writes each given string into the parameters' debugger working directory, replacing whatever
 * value was stored before.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

class DebuggerWorkingDirSetter(private val debugTargetParameters: DebugTargetParameters) : (String) -> Unit {
    override fun invoke(value: String) {
        debugTargetParameters.debuggerWorkingDir = value
    }
}
