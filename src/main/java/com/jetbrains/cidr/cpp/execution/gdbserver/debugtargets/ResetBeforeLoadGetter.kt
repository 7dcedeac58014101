/*
 * Reads the reset-before-load flag from the shared parameters as a () -> Boolean getter.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

internal class ResetBeforeLoadGetter(
  private val debugTargetParameters: DebugTargetParameters
) : () -> Boolean {

  override fun invoke(): Boolean = debugTargetParameters.isResetBeforeLoad
}
