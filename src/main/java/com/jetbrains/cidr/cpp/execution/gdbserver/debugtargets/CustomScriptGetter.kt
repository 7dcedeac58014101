/*
 * Reads the custom script text from the debug target parameters on each call.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

internal class CustomScriptGetter(private val debugTargetParameters: DebugTargetParameters) : () -> String {
    override fun invoke() = debugTargetParameters.customScript
}
