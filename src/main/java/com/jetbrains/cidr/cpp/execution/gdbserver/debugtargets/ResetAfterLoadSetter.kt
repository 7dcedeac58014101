/*
 * Writes the reset-after-load flag into the shared parameters, serving as a (Boolean) -> Unit
 * setter.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

internal class ResetAfterLoadSetter(
  private val debugTargetParameters: DebugTargetParameters
) : (Boolean) -> Unit {

  override fun invoke(resetAfterLoad: Boolean) {
    debugTargetParameters.isResetAfterLoad = resetAfterLoad
  }
}
