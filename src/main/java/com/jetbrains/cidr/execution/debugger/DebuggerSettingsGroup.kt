/*
 * Builds the debugger settings section and creates each shared checkbox reference before the row
 * that fills it and the dependent rows that read it. Some rows are shown only under
 * PRESENT_AS_OBJC, on Windows, or when the registry flag is set.
 */
package com.jetbrains.cidr.execution.debugger

import com.intellij.openapi.util.SystemInfo
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import kotlin.jvm.internal.Ref

internal class DebuggerSettingsGroup(
  private val isCxxNameDecorationEnabledInRegistry: Boolean,
  private val configurable: CidrDebuggerSettingsConfigurable
): (Panel) -> Unit {

  override fun invoke(panel: Panel) {
    // Checkbox cells are shared so that dependent rows can be enabled by them
    val renderers = Ref.ObjectRef<Cell<JBCheckBox>>()
    panel.rowsRange(ValueRenderersGroup(renderers, configurable)).visible(PRESENT_AS_OBJC)

    // This row is shown only when the value-renderers group above is hidden, so exactly one of the
    // two appears.
    panel.row(init = NonObjcRow(configurable)).visible(!PRESENT_AS_OBJC)

    val natvisRenderers = Ref.ObjectRef<Cell<JBCheckBox>>()
    panel.row(init = NatvisRenderersRow(natvisRenderers, configurable)).visible(SystemInfo.isWindows)

    panel.row(init = DebuggerSettingsRow(configurable))

    val hex = Ref.ObjectRef<Cell<JBCheckBox>>()
    panel.row(init = HexRow(hex, configurable))
    // The indent is added after HexRow so that hex is set before the secondary row reads it.
    panel.indent(HexSecondaryIndent(configurable, hex))

    panel.row(init = CxxNameDecorationRow(configurable)).visible(isCxxNameDecorationEnabledInRegistry)
  }

}
