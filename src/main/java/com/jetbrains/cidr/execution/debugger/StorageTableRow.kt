/*
 * Builds the row for a second table editor. The configurable creates it with its own empty-table
 * text and then ties it into the settings form's modified, apply and reset callbacks.
 */
package com.jetbrains.cidr.execution.debugger

import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.selected
import com.jetbrains.cidr.execution.CidrDebuggerBundle
import kotlin.jvm.internal.Ref

internal class StorageTableRow(private val configurable: CidrDebuggerSettingsSymbolServersConfigurable,
                               private val enabledCB: Ref.ObjectRef<Cell<JBCheckBox>>,
                               private val srvSettings: NtSymbolSettings) : (Row) -> Unit {
  override fun invoke(row: Row) {
    val tableEditor = configurable.symbolServersTable(
      CidrDebuggerBundle.message("debug.settings.symbolStorages.empty.text"))
    // The form asks StorageIsModified whether the table differs from srvSettings, calls
    // StorageApply to copy the table into them, and calls StorageReset to reload the table from
    // them. The row is enabled only while the shared checkbox is selected, so that checkbox must
    // already exist.
    row.cell(tableEditor.createComponent()).
    align(Align.FILL).
    onIsModified(StorageIsModified(srvSettings, tableEditor)).
    onApply(StorageApply(srvSettings, tableEditor)).
    onReset(StorageReset(tableEditor, srvSettings)).
    enabledIf((enabledCB.element
               ?: throw UninitializedPropertyAccessException("lateinit property enabledCB has not been initialized")).selected)
  }
}
