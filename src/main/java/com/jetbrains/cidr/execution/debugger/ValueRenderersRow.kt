/*
 * Adds the top-level value-renderers checkbox, bound to the BoostVariablesFormatting setting.
 */
package com.jetbrains.cidr.execution.debugger

import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindSelected
import com.jetbrains.cidr.execution.CidrDebuggerBundle
import kotlin.jvm.internal.Ref

internal class ValueRenderersRow(
  private val renderers: Ref.ObjectRef<Cell<JBCheckBox>>,
  private val configurable: CidrDebuggerSettingsConfigurable
): (Row) -> Unit {
  override fun invoke(row: Row) {
    // The cell is stored in renderers. The Cocoa and Core Data rows use its selected state to
    // enable themselves, and they throw if this row has not run first.
    this.renderers.element =
      row.checkBox(CidrDebuggerBundle.message("debug.settings.enableValueRenderers.checkbox"))
        .bindSelected(configurable.settings::isBoostVariablesFormatting, configurable.settings::setBoostVariablesFormatting)
  }
}
