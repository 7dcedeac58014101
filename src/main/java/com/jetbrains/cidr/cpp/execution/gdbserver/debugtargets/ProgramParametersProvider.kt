/*
 * Reads programParameters for a text binding and returns an empty string when the value is null.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

internal class ProgramParametersProvider(private val debugTargetParameters: DebugTargetParameters) : () -> String {
  override fun invoke(): String = debugTargetParameters.programParameters ?: ""
}
