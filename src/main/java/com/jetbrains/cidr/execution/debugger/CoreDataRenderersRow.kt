/*
 * Adds the Core Data renderers checkbox, bound to its settings flag. Whether it is enabled depends
 * on two checkboxes that other rows created earlier.
 */
package com.jetbrains.cidr.execution.debugger

import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.selected
import com.intellij.ui.layout.and
import com.jetbrains.cidr.execution.CidrDebuggerBundle
import kotlin.jvm.internal.Ref

internal class CoreDataRenderersRow(
  private val configurable: CidrDebuggerSettingsConfigurable,
  private val renderers: Ref.ObjectRef<Cell<JBCheckBox>>,
  private val cocoaRenderers: Ref.ObjectRef<Cell<JBCheckBox>>
): (Row) -> Unit {

  override fun invoke(row: Row) {
    // The box is enabled only when both the value-renderers and the Cocoa checkboxes are selected,
    // so unchecking either one disables it. Each reference throws
    // UninitializedPropertyAccessException if its row has not run yet. This cell is not stored,
    // because no other row depends on it.
    row.checkBox(CidrDebuggerBundle.message("debug.settings.enableCoreDataRenderers.checkbox"))
      .bindSelected(configurable.settings::isCoreDataRenderersEnabled, configurable.settings::setCoreDataRenderersEnabled)
      .enabledIf((renderers.element
                  ?: throw UninitializedPropertyAccessException("lateinit property renderers has not been initialized")).selected
                   .and((cocoaRenderers.element
                         ?: throw UninitializedPropertyAccessException("lateinit property cocoaRenderers has not been initialized")).selected))
  }
  
}
