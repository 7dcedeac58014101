/*
 * Adds the Cocoa renderers checkbox, bound to its settings flag, and stores its cell in
 * cocoaRenderers so the nested Core Data row can depend on it.
 */
package com.jetbrains.cidr.execution.debugger

import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.selected
import com.jetbrains.cidr.execution.CidrDebuggerBundle
import kotlin.jvm.internal.Ref

internal class CocoaRenderersRow(
  private val cocoaRenderers: Ref.ObjectRef<Cell<JBCheckBox>>,
  private val configurable: CidrDebuggerSettingsConfigurable,
  private val renderers: Ref.ObjectRef<Cell<JBCheckBox>>
): (Row) -> Unit {

  override fun invoke(row: Row) {
    // The checkbox is enabled only while the value-renderers checkbox is selected.
    // ValueRenderersRow must already have set renderers, or this throws
    // UninitializedPropertyAccessException.
    this.cocoaRenderers.element =
      row.checkBox(CidrDebuggerBundle.message("debug.settings.enableCocoaRenderers.checkbox"))
        .bindSelected(configurable.settings::isCocoaRenderersEnabled, configurable.settings::setCocoaRenderersEnabled)
        .enabledIf((renderers.element
                    ?: throw UninitializedPropertyAccessException("lateinit property renderers has not been initialized")).selected)
  }

}
