/*
 * Builds one settings row with a console checkbox and a port field, both bound to the shared
 * debugTargetParameters object. Toggling the checkbox from the UI calls the diagnostics callback.
 * The port field is enabled and validated only while the checkbox is selected.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindIntText
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.selected
import com.intellij.ui.dsl.builder.validationInfo
import com.intellij.ui.dsl.builder.whenStateChangedFromUi
import com.jetbrains.cidr.cpp.CLionExecutionBundle

internal class ConsoleRowBuilder(
  private val debugTargetParameters: DebugTargetParameters,
  private val diagnosticsCallBack: () -> Any?,
  private val acceptableIpPortRange: IntRange
) : (Row) -> Unit {
  override fun invoke(row: Row) {
    val consoleEnabled = row.checkBox("")
      .label(CLionExecutionBundle.message("debug.targets.edit.label.console.enabled"))
      .bindSelected({ debugTargetParameters.isConsoleEnabled }, { debugTargetParameters.isConsoleEnabled = it })
      .whenStateChangedFromUi { diagnosticsCallBack.invoke() }
    row.intTextField().bindIntText({ debugTargetParameters.consolePort }, { debugTargetParameters.consolePort = it })
      .label(CLionExecutionBundle.message("debug.targets.edit.label.console.port"))
      .validationInfo { field -> validatePort(consoleEnabled, acceptableIpPortRange, field) }
      .enabledIf(consoleEnabled.selected)
  }

  companion object {
    internal fun validatePort(
      consoleEnabled: Cell<JBCheckBox>,
      acceptableIpPortRange: IntRange,
      field: JBTextField
    ): ValidationInfo? {
      // A disabled console needs no valid port, so validation passes.
      if (!consoleEnabled.selected()) return null
      try {
        val port = Integer.parseInt(field.text)
        // Both bounds are inclusive.
        if (port in acceptableIpPortRange.first..acceptableIpPortRange.last) return null
      }
      catch (e: NumberFormatException) {
        // not a number: reported as out of range below
      }
      // Reached for non-numeric text or a port outside the range, e.g. 70000 against a range of
      // 1..65535; withOKEnabled leaves the dialog's OK button usable despite the message.
      return ValidationInfo(CLionExecutionBundle.message("dialog.message.console.port.range")).withOKEnabled()
    }
  }
}
