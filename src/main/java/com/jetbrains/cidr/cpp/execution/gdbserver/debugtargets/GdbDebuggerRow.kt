/*
 * Adds a labelled debugger combo box to a UI DSL row and binds it to the debugger data held in the
 * parameters, with the field filling the row's width.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.MutableProperty
import com.intellij.ui.dsl.builder.Row
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import com.jetbrains.cidr.cpp.execution.remote.DebuggersComboBoxWithModel

class GdbDebuggerRow(private val project: Project, private val debugTargetParameters: DebugTargetParameters) : (Row) -> Unit {
    override fun invoke(row: Row) {
        val selectedDebuggers = MutableProperty(
                { debugTargetParameters.debuggerData },
                { debugTargetParameters.debuggerData = it }
        )

        // A new combo box and model are built on each invoke, so every row built from this gets
        // its own component.
        val debuggers = DebuggersComboBoxWithModel(project, false, true)

        // On reset the stored data is pushed into the combo model through resetModel; on apply the
        // selected debugger is read back and written to the parameters.
        row.cell(debuggers.component)
                .label(CLionExecutionBundle.message("debug.targets.edit.label.debugger"))
                .bind({ debuggers.selectedDebugger }, { _, data -> debuggers.resetModel(data) }, selectedDebuggers)
                .align(Align.FILL)
                .resizableColumn()
    }
}
