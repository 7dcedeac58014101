/*
 * Builds one row of three radio buttons that choose the connection mode: extended remote, remote
 * or custom script. ConnectionModeButtonsGroup is the panel-level entry point, and it adds a
 * single row built by ConnectionModeRadioRow. Every button's action listener calls the diagnostics
 * callback, so each selection reruns it. The custom-script cell is written into the shared Ref
 * only while the row is built, so the caller can read it only after invoke has run.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.ui.components.JBRadioButton
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.actionListener
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import com.jetbrains.cidr.cpp.execution.gdbserver.ConnectionMode
import kotlin.jvm.internal.Ref

internal class ConnectionModeButtonsGroup(private val customScriptEnabled: Ref.ObjectRef<Cell<JBRadioButton>>,
                                          private val diagnosticsCallBack: () -> Any?) : (Panel) -> Unit {
  override fun invoke(panel: Panel) {
    panel.row(init = ConnectionModeRadioRow(customScriptEnabled, diagnosticsCallBack))
  }
}

internal class ConnectionModeRadioRow(private val customScriptEnabled: Ref.ObjectRef<Cell<JBRadioButton>>,
                                      private val diagnosticsCallBack: () -> Any?) : (Row) -> Unit {
  override fun invoke(row: Row) {
    // Each button carries the ConnectionMode it stands for as its value, and the listeners ignore
    // both event arguments.
    row.radioButton(CLionExecutionBundle.message("debug.targets.edit.debugger.radio.extended.remote"), ConnectionMode.EXTENDED_REMOTE)
      .actionListener { _, _ -> diagnosticsCallBack() }
    row.radioButton(CLionExecutionBundle.message("debug.targets.edit.debugger.radio.remote"), ConnectionMode.REMOTE)
      .actionListener { _, _ -> diagnosticsCallBack() }
    // The custom script button cell is handed back to the caller
    customScriptEnabled.element = row.radioButton(CLionExecutionBundle.message("debug.targets.edit.debugger.radio.custom"), ConnectionMode.CUSTOM_SCRIPT)
      .actionListener { _, _ -> diagnosticsCallBack() }
  }
}
