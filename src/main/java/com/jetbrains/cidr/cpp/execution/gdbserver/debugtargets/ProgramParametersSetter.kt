/*
 * Stores the edited text in programParameters, so a cleared field saves an empty string, never
 * null.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

internal class ProgramParametersSetter(private val debugTargetParameters: DebugTargetParameters) : (String) -> Unit {
  override fun invoke(programParameters: String) {
    debugTargetParameters.programParameters = programParameters
  }
}
