/*
 * Defines the "Native" debug target, which returns the command line state unchanged and uses the
 * computer icon.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.execution.runners.ExecutionEnvironment
import com.jetbrains.cidr.execution.CidrCommandLineState
import icons.ClionExecutionIcons
import javax.swing.Icon

object NativeDebugTarget : DebugTarget("Native") {
  override fun modifyCommandLineState(state: CidrCommandLineState, env: ExecutionEnvironment): CidrCommandLineState {
    return state
  }

  override val icon: Icon = ClionExecutionIcons.DebugTargetComputer
}
