/*
 * Adds an environment variables field to a UI DSL row, bound to the variables, the pass-parent
 * flag and the environment file kept in the parameters. The field is enabled only while the
 * checkbox held in the shared reference is selected, so that reference must hold its cell before
 * invoke runs, or the non-null assertion throws.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.execution.configuration.EnvironmentVariablesData
import com.intellij.execution.configuration.EnvironmentVariablesTextFieldWithBrowseButton
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.MutableProperty
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.selected
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import kotlin.jvm.internal.Ref

class GdbServerEnvironmentRow(private val gdbServerEnabled: Ref.ObjectRef<Cell<JBCheckBox>>,
                              private val debugTargetParameters: DebugTargetParameters)
    : (Row) -> Unit {

    override fun invoke(row: Row) {
        // The getter combines three separate parameter fields into one data object on each read,
        // and the setter splits it back into the same three fields.
        val environ = MutableProperty(
                getter = {
                    EnvironmentVariablesData.create(debugTargetParameters.envs as Map<String, String>,
                            debugTargetParameters.isPassParentEnvs,
                            debugTargetParameters.environmentFile)
                },
                setter = {
                    debugTargetParameters.envs = it.envs
                    debugTargetParameters.isPassParentEnvs = it.isPassParentEnvs
                    debugTargetParameters.environmentFile = it.environmentFile
                }
        )
        // Reset copies that combined data into the field with setData, and apply reads it back
        // with getData and hands it to the setter.
        row.cell(EnvironmentVariablesTextFieldWithBrowseButton())
                .bind(EnvironmentVariablesTextFieldWithBrowseButton::getData,
                        EnvironmentVariablesTextFieldWithBrowseButton::setData,
                        environ)
                .enabledIf(gdbServerEnabled.element!!.selected)
                .align(Align.FILL)
                .label(CLionExecutionBundle.message("debug.targets.edit.label.environment.variables"))
    }
}
