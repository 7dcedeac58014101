/*
 * Builds the symbol server panel: first the enabling checkbox, then the server section and the
 * cache path section. Both sections follow the checkbox's selected state, which they reach through
 * a holder filled while the checkbox row is built.
 */
package com.jetbrains.cidr.execution.debugger

import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.selected
import kotlin.jvm.internal.Ref

internal class ServersPanel(private val srvSettings: NtSymbolSettings,
                            private val configurable: CidrDebuggerSettingsSymbolServersConfigurable) : (Panel) -> Unit {
  override fun invoke(panel: Panel) {
    // Starts empty; EnabledCheckBoxRow fills it when the next line builds its row.
    val enabledCB = Ref.ObjectRef<Cell<JBCheckBox>>()
    panel.row(EnabledCheckBoxRow(enabledCB, srvSettings))
    // If the holder were still empty at this point, the exception would stop the panel build. That
    // is why the checkbox row has to be added before either range.
    panel.rowsRange(ServersRowsRange(configurable, enabledCB, srvSettings)).
    enabledIf((enabledCB.element
               ?: throw UninitializedPropertyAccessException("lateinit property enabledCB has not been initialized")).selected)

    panel.rowsRange(CachePathRowsRange(srvSettings)).
    enabledIf((enabledCB.element
               ?: throw UninitializedPropertyAccessException("lateinit property enabledCB has not been initialized")).selected)
  }
}
