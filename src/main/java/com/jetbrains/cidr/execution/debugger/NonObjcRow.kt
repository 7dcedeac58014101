package com.jetbrains.cidr.execution.debugger

import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindSelected
import com.jetbrains.cidr.execution.CidrDebuggerBundle

/**
 * The value-renderers checkbox where values are not presented as Objective-C: the same setting as
 * ValueRenderersRow, without the Cocoa and Core Data rows that depend on it.
 */
internal class NonObjcRow(
  private val configurable: CidrDebuggerSettingsConfigurable
): (Row) -> Unit {

  override fun invoke(row: Row) {
    row.checkBox(CidrDebuggerBundle.message("debug.settings.enableValueRenderers.nonObjc.checkbox"))
      .bindSelected(configurable.settings::isBoostVariablesFormatting, configurable.settings::setBoostVariablesFormatting)
  }

}
