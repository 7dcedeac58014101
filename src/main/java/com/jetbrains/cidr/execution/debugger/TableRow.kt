/*
 * Places an existing table editor component in a row and connects it to the form's modified, apply
 * and reset callbacks. Unlike StorageTableRow, the component and the editor come from
 * TableRowsRange, which gives the same editor and listener list to the link row.
 */
package com.jetbrains.cidr.execution.debugger

import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.selected
import com.intellij.util.ui.table.TableModelEditor
import kotlin.jvm.internal.Ref
import javax.swing.JComponent

internal class TableRow(private val tableEditorComponent: JComponent,
                        private val enabledCB: Ref.ObjectRef<Cell<JBCheckBox>>,
                        private val onModifyListener: MutableList<() -> Unit>,
                        private val srvSettings: NtSymbolSettings,
                        private val tableEditor: TableModelEditor<NtSymbolPathEntry>) : (Row) -> Unit {
  override fun invoke(row: Row) {
    row.cell(tableEditorComponent).
    align(Align.FILL).
    onIsModified(TableIsModified(onModifyListener, srvSettings, tableEditor)).
    onApply(TableApply(srvSettings, tableEditor)).
    onReset(TableReset(tableEditor, srvSettings)).
    enabledIf((enabledCB.element
               ?: throw UninitializedPropertyAccessException("lateinit property enabledCB has not been initialized")).selected)
  }
}
