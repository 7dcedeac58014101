/*
 * Writes edited custom script text back into the debug target parameters.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

internal class CustomScriptSetter(private val debugTargetParameters: DebugTargetParameters) : (String) -> Unit {
    override fun invoke(it: String) {
        debugTargetParameters.customScript = it
    }
}
