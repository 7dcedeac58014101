/*
 * Adds a labelled text field to a row that reads and writes the reset command on the shared
 * parameters; Align.FILL stretches the field across the row's remaining width.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindText
import com.jetbrains.cidr.cpp.CLionExecutionBundle

internal class ResetCommandRowBuilder(
  private val debugTargetParameters: DebugTargetParameters
) : (Row) -> Unit {
  override fun invoke(row: Row) {
      row.textField().bindText({ (debugTargetParameters.resetCommand) }, { debugTargetParameters.resetCommand = it })
        .label(CLionExecutionBundle.message("debug.targets.edit.reset.label.command"))
        .align(Align.FILL)
  }
}
