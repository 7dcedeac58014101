/*
 * Fills a UI DSL group with one row holding the help component, stretched to full width and
 * enabled only while the shared checkbox is selected, so that reference must be set before invoke.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.selected
import kotlin.jvm.internal.Ref

class GdbServerHelpGroup(private val helpComponent: HelpComponent,
                         private val gdbServerEnabled: Ref.ObjectRef<Cell<JBCheckBox>>) : (Panel) -> Unit {

    override fun invoke(group: Panel) {
        // The row is made resizable so the help component can grow vertically with the group.
        group.row {
            cell(helpComponent.component)
                    .enabledIf(gdbServerEnabled.element!!.selected)
                    .align(Align.FILL)
                    .resizableColumn()
        }.resizableRow()
    }
}
