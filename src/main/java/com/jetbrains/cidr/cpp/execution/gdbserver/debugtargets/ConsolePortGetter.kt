/*
 * Reads the console port from the debug target parameters on each call.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

internal class ConsolePortGetter(private val debugTargetParameters: DebugTargetParameters) : () -> Int {
    override fun invoke() = debugTargetParameters.consolePort
}
