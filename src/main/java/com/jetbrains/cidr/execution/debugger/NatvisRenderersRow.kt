/*
 * Builds one row holding the Natvis renderers checkbox and a diagnostics-level combo box, both
 * bound to settings. The combo box is enabled only while the checkbox is selected.
 */
package com.jetbrains.cidr.execution.debugger

import com.intellij.ui.EnumComboBoxModel
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.MutableProperty
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.selected
import com.jetbrains.cidr.execution.CidrDebuggerBundle
import com.jetbrains.cidr.execution.debugger.backend.lldb.formatters.LLDBNatvisDiagnosticsLevel
import kotlin.jvm.internal.Ref

internal class NatvisRenderersRow(
  private val natvisRenderers: Ref.ObjectRef<Cell<JBCheckBox>>,
  private val configurable: CidrDebuggerSettingsConfigurable
): (Row) -> Unit {

  override fun invoke(row: Row) {
    // The cell is stored before the combo box is built, because the enabledIf call below reads
    // natvisRenderers and throws if it is still unset.
    this.natvisRenderers.element =
      row.checkBox(CidrDebuggerBundle.message("debug.settings.enableLLDBNatvisRenderers.checkbox"))
        .bindSelected(configurable.settings::isNatvisRenderersEnabled, configurable.settings::setNatvisRenderersEnabled)
        .comment(CidrDebuggerBundle.message("debug.settings.enableLLDBNatvisRenderers.checkbox.description"))
    row.label(CidrDebuggerBundle.message("debug.settings.enableLLDBNatvisRenderers.diagnostics"))
    // The model lists every LLDBNatvisDiagnosticsLevel constant. bindItem loads the current level
    // from settings and writes the chosen level back through the MutableProperty.
    row.comboBox(EnumComboBoxModel(LLDBNatvisDiagnosticsLevel::class.java))
      .bindItem(MutableProperty(configurable.settings::getNatvisDiagnosticsLevel, configurable.settings::setNatvisDiagnosticsLevel))
      .enabledIf((natvisRenderers.element
                  ?: throw UninitializedPropertyAccessException("lateinit property natvisRenderers has not been initialized")).selected)
  }

}
