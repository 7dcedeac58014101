/*
 * Builds the gdbserver on/off checkbox row, binds it to isGdbserverEnable and publishes the
 * created cell through a shared reference so other rows can read or react to its state.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.openapi.Disposable
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.whenStateChangedFromUi
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import kotlin.jvm.internal.Ref

internal class GdbServerEnabledRow(
  private val gdbServerEnabled: Ref.ObjectRef<Cell<JBCheckBox>>,
  private val disposable: Disposable,
  private val debugTargetParameters: DebugTargetParameters,
  private val diagnosticsCallBack: () -> Any,
) : (Row) -> Unit {
  override fun invoke(row: Row) {
    // The reference is filled only when this row is built, and diagnosticsCallBack runs only on
    // user edits; its return value is ignored.
    gdbServerEnabled.element = row.checkBox("")
      .bindSelected({ debugTargetParameters.isGdbserverEnable }, { debugTargetParameters.isGdbserverEnable = it })
      .label(CLionExecutionBundle.message("debug.targets.edit.label.enable"))
      .whenStateChangedFromUi(disposable) { diagnosticsCallBack() }
  }
}
