/*
 * Adds a right-aligned link to a settings row that runs AddMicrosoftServerAction against the table
 * editor. The link is enabled only while CanAddMicrosoftServerPredicate holds.
 */
package com.jetbrains.cidr.execution.debugger

import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Row
import com.intellij.util.ui.table.TableModelEditor
import com.jetbrains.cidr.execution.CidrDebuggerBundle

internal class AddMicrosoftServerLinkRow(private val tableEditor: TableModelEditor<NtSymbolPathEntry>,
                                         private val onModifyListener: MutableList<() -> Unit>) : (Row) -> Unit {
  override fun invoke(row: Row) {
    val addMicrosoftServerAction = AddMicrosoftServerAction(tableEditor)
    // The predicate gets the same editor and onModifyListener list that TableRowsRange hands to
    // TableRow, so it works on the same table the user edits.
    row.link(CidrDebuggerBundle.message("debug.settings.addMicrosoftSymbolServer.action.label"), addMicrosoftServerAction).
    enabledIf(CanAddMicrosoftServerPredicate(tableEditor, onModifyListener)).
    align(AlignX.RIGHT)
  }
}
