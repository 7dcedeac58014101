/*
 * Adds a checkbox, with an explanatory comment, for showing the decimal value alongside
 * hexadecimal, bound to the ShowDecimalForHexidecimal setting.
 */
package com.jetbrains.cidr.execution.debugger

import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.selected
import com.jetbrains.cidr.execution.CidrDebuggerBundle
import kotlin.jvm.internal.Ref

internal class HexSecondaryRow(
  private val configurable: CidrDebuggerSettingsConfigurable,
  private val hex: Ref.ObjectRef<Cell<JBCheckBox>>
): (Row) -> Unit {

  override fun invoke(row: Row) {
    // The checkbox is enabled only while the hex checkbox is selected. It throws
    // UninitializedPropertyAccessException if HexRow has not yet stored its cell in hex, so this
    // row must be added after that one.
    row.checkBox(CidrDebuggerBundle.message("debug.settings.enableHexNumberFormatting.asSecondary.checkbox"))
      .bindSelected(configurable.settings::getShowDecimalForHexidecimal, configurable.settings::setShowDecimalForHexidecimal)
      .comment(CidrDebuggerBundle.message("debug.settings.enableHexNumberFormatting.asSecondary.checkbox.hint"))
      .enabledIf((hex.element
                  ?: throw UninitializedPropertyAccessException("lateinit property hex has not been initialized")).selected)
  }

}
