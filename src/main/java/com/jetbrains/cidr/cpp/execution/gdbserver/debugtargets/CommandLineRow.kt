/*
 * Fills a form row with the command line shortened to fit, labelled, stretched across the row, and
 * shown in full as a tooltip.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.Row
import com.jetbrains.cidr.cpp.CLionExecutionBundle

internal class CommandLineRow(private val cmdLine: GeneralCommandLine): (Row) -> Unit {
  override fun invoke(row: Row) {
    with(row) {
      // Strings over 80 characters are cut with an ellipsis, keeping the final 15 characters.
      label(StringUtil.shortenTextWithEllipsis(cmdLine.commandLineString, 80, 15))
        .label(CLionExecutionBundle.message("debug.targets.edit.label.command.line"))
        .align(Align.FILL).resizableColumn()
        .applyToComponent { toolTipText = cmdLine.commandLineString }
    }
  }
}
