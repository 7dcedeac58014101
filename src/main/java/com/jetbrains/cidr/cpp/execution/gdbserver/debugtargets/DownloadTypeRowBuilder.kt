/*
 * Adds three radio buttons to the given row, one each for DownloadType ALWAYS, UPDATED_ONLY and
 * NONE, labeled with localized messages; the value passed with each button identifies which choice
 * is selected when the row's radio selection is bound.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.ui.dsl.builder.Row
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import com.jetbrains.cidr.cpp.execution.debugger.embedded.DownloadType

/**
 * Radio button order fixes the on-screen order: always, if updated, never.
 */
internal object DownloadTypeRowBuilder : (Row) -> Unit {
  override fun invoke(row: Row) {
    row.radioButton(CLionExecutionBundle.message("debug.targets.edit.radio.always"), DownloadType.ALWAYS)
    row.radioButton(CLionExecutionBundle.message("debug.targets.edit.radio.if.updated"), DownloadType.UPDATED_ONLY)
    row.radioButton(CLionExecutionBundle.message("debug.targets.edit.radio.never"), DownloadType.NONE)
  }
}
