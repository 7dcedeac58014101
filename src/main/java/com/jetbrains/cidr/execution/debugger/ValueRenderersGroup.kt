/*
 * Groups the value-renderers checkbox row with an indented Cocoa block beneath it. The row must be
 * added first so renderers is set before the nested rows read it.
 */
package com.jetbrains.cidr.execution.debugger

import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import kotlin.jvm.internal.Ref

internal class ValueRenderersGroup(
  private val renderers: Ref.ObjectRef<Cell<JBCheckBox>>,
  private val configurable: CidrDebuggerSettingsConfigurable
): (Panel) -> Unit {

  override fun invoke(panel: Panel) {
    panel.row(init = ValueRenderersRow(renderers, configurable))

    // This reference is created here because only the Cocoa and Core Data rows use it.
    val cocoaRenderers = Ref.ObjectRef<Cell<JBCheckBox>>()
    panel.indent(CocoaRenderersIndent(cocoaRenderers, configurable, renderers))
  }

}
