package com.jetbrains.cidr.execution.debugger

import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindSelected
import com.jetbrains.cidr.execution.CidrDebuggerBundle

/**
 * The values filter, which the LLDB driver hands to its front end when it starts.
 */
internal class DebuggerSettingsRow(
  private val configurable: CidrDebuggerSettingsConfigurable
): (Row) -> Unit {

  override fun invoke(row: Row) {
    row.checkBox(CidrDebuggerBundle.message("debug.settings.valuesFilter.checkbox"))
      .bindSelected(configurable.settings::isValuesFilterEnabled, configurable.settings::setValuesFilterEnabled)
  }

}
