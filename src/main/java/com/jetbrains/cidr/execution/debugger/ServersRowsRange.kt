/*
 * Lays out the server section in this order: a header, the server table with its add link, a
 * separator, a hint, and the storage table. The configurable, checkbox holder and settings are
 * only passed on to the table builders.
 */
package com.jetbrains.cidr.execution.debugger

import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import kotlin.jvm.internal.Ref

internal class ServersRowsRange(private val configurable: CidrDebuggerSettingsSymbolServersConfigurable,
                                private val enabledCB: Ref.ObjectRef<Cell<JBCheckBox>>,
                                private val srvSettings: NtSymbolSettings) : (Panel) -> Unit {
  override fun invoke(panel: Panel) {
    panel.row(ServersHeaderRow)
    panel.rowsRange(TableRowsRange(configurable, enabledCB, srvSettings))
    panel.separator()
    panel.row(ServersHintRow)
    panel.row(StorageTableRow(configurable, enabledCB, srvSettings))
  }
}
