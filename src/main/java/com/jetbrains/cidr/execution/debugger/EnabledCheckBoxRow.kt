/*
 * Creates the checkbox that switches symbol servers on or off. It is bound to srvSettings through
 * EnabledProperty and shows an explanatory comment below it.
 */
package com.jetbrains.cidr.execution.debugger

import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindSelected
import com.jetbrains.cidr.execution.CidrDebuggerBundle
import kotlin.jvm.internal.Ref

internal class EnabledCheckBoxRow(private val enabledCB: Ref.ObjectRef<Cell<JBCheckBox>>,
                                  private val srvSettings: NtSymbolSettings) : (Row) -> Unit {
  override fun invoke(row: Row) {
    // The built cell is stored in the shared holder; ServersPanel, StorageTableRow and TableRow
    // read it afterwards to enable their rows, so this row must be built first.
    enabledCB.element = row.checkBox(
      CidrDebuggerBundle.message("debug.settings.symbolServers.checkbox")).
    bindSelected(EnabledProperty(srvSettings)).
    comment(CidrDebuggerBundle.message("debug.settings.symbolServers.checkbox.comment"))
  }
}
