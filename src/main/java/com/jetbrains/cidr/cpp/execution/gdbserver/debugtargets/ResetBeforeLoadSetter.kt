/*
 * Writes the reset-before-load flag into the shared parameters, serving as a (Boolean) -> Unit
 * setter.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

internal class ResetBeforeLoadSetter(
  private val debugTargetParameters: DebugTargetParameters
) : (Boolean) -> Unit {

  override fun invoke(resetBeforeLoad: Boolean) {
    debugTargetParameters.isResetBeforeLoad = resetBeforeLoad
  }
}
