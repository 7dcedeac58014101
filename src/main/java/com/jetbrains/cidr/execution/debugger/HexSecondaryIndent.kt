/*
 * Places the secondary hex-display row one indent level below the hex checkbox and passes the
 * shared hex reference through.
 */
package com.jetbrains.cidr.execution.debugger

import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import kotlin.jvm.internal.Ref

internal class HexSecondaryIndent(
  private val configurable: CidrDebuggerSettingsConfigurable,
  private val hex: Ref.ObjectRef<Cell<JBCheckBox>>
): (Panel) -> Unit {

  override fun invoke(panel: Panel) {
    panel.row(init = HexSecondaryRow(configurable, hex))
  }

}
