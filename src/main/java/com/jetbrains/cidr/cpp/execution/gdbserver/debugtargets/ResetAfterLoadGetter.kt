/*
 * Reads the reset-after-load flag from the shared parameters as a () -> Boolean getter.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

internal class ResetAfterLoadGetter(
  private val debugTargetParameters: DebugTargetParameters
) : () -> Boolean {

  override fun invoke(): Boolean = debugTargetParameters.isResetAfterLoad
}
