/*
 * Adds the hexadecimal number formatting checkbox, bound to the show-hex setting.
 */
package com.jetbrains.cidr.execution.debugger

import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindSelected
import com.jetbrains.cidr.execution.CidrDebuggerBundle
import kotlin.jvm.internal.Ref

internal class HexRow(
  private val hex: Ref.ObjectRef<Cell<JBCheckBox>>,
  private val configurable: CidrDebuggerSettingsConfigurable
): (Row) -> Unit {

  override fun invoke(row: Row) {
    // The cell is stored in hex so HexSecondaryRow can enable its own checkbox only while this one
    // is selected.
    hex.element =
      row.checkBox(CidrDebuggerBundle.message("debug.settings.enableHexNumberFormatting.checkbox"))
        .bindSelected(configurable.settings::isShowHexNumber, configurable.settings::setShowHexNumber)
  }

}
