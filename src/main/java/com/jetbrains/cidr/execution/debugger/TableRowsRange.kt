/*
 * Creates one server table editor and its component, then builds the table row and the add link
 * row from them. Both rows therefore act on the same editor.
 */
package com.jetbrains.cidr.execution.debugger

import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import com.jetbrains.cidr.execution.CidrDebuggerBundle
import kotlin.jvm.internal.Ref

internal class TableRowsRange(private val configurable: CidrDebuggerSettingsSymbolServersConfigurable,
                              private val enabledCB: Ref.ObjectRef<Cell<JBCheckBox>>,
                              private val srvSettings: NtSymbolSettings) : (Panel) -> Unit {
  override fun invoke(panel: Panel) {
    val tableEditor = configurable.symbolServersTable(
      CidrDebuggerBundle.message("debug.settings.symbolServers.empty.text"))
    val tableEditorComponent = tableEditor.createComponent()

    // A new list is made on each build. It is shared only between TableRow's modified check and
    // the link's enable predicate.
    val onModifyListener = mutableListOf<() -> Unit>()
    panel.row(TableRow(tableEditorComponent, enabledCB, onModifyListener, srvSettings, tableEditor))
    panel.row(AddMicrosoftServerLinkRow(tableEditor, onModifyListener))
  }
}
