package com.jetbrains.cidr.execution.debugger

import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindSelected
import com.jetbrains.cidr.execution.CidrDebuggerBundle

/**
 * Whether C++ type names are shown with the standard library's sugar put back (CidrFrameTypeDecorator).
 */
internal class CxxNameDecorationRow(
  private val configurable: CidrDebuggerSettingsConfigurable
): (Row) -> Unit {

  override fun invoke(row: Row) {
    row.checkBox(CidrDebuggerBundle.message("debug.settings.cxxNameDecoration.checkbox"))
      .bindSelected(configurable.settings::isCxxNameDecorationEnabled, configurable.settings::setCxxNameDecorationEnabled)
  }

}
