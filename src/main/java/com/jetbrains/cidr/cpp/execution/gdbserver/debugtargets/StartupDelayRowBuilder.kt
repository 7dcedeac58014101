/*
 * Adds a startup delay spinner bound to warmUpMs, followed by a units label placed after it.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindIntValue
import com.jetbrains.cidr.cpp.CLionExecutionBundle

internal class StartupDelayRowBuilder(
  private val debugTargetParameters: DebugTargetParameters
) : (Row) -> Unit {

  override fun invoke(row: Row) {
    // The delay runs from 0 to 60000 ms, which is up to one minute, in 500 ms steps.
    val range = 0..60000
    val step = 500
    row.spinner(range, step)
      .label(CLionExecutionBundle.message("debug.targets.edit.label.startup.delay"))
      .bindIntValue({ (debugTargetParameters.warmUpMs) }, { debugTargetParameters.warmUpMs = it })
    row.label(CLionExecutionBundle.message("debug.targets.edit.label.ms"))
  }
}
