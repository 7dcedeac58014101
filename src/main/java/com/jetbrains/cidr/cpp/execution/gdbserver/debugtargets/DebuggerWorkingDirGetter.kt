/*
 * Returns the current debugger working directory stored in the shared debug target parameters each
 * time it is invoked.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

internal class DebuggerWorkingDirGetter(private val debugTargetParameters: DebugTargetParameters) : () -> String {
    override fun invoke(): String = debugTargetParameters.debuggerWorkingDir
}
