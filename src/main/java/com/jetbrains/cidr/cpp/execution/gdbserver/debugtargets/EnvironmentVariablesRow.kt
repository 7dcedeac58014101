/*
 * Adds a labeled, full-width environment variables field bound to the debugger environment
 * settings in the debug target parameters. A MutableProperty links the field's getData and setData
 * to those settings.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.execution.configuration.EnvironmentVariablesData
import com.intellij.execution.configuration.EnvironmentVariablesTextFieldWithBrowseButton
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.MutableProperty
import com.intellij.ui.dsl.builder.Row
import com.jetbrains.cidr.cpp.CLionExecutionBundle

internal class EnvironmentVariablesRow(private val debugTargetParameters: DebugTargetParameters) : (Row) -> Unit {
  override fun invoke(row: Row) {
    // Reading packs the variable map and the pass-parent flag into one EnvironmentVariablesData.
    // Writing splits that value back and sets both parameter fields together.
    val mav = MutableProperty(
      getter = {
        EnvironmentVariablesData.create(debugTargetParameters.debuggerEnvVars, debugTargetParameters.isDebuggerEnvPassParent)
      },
      setter = { vars ->
        debugTargetParameters.debuggerEnvVars = vars.envs
        debugTargetParameters.isDebuggerEnvPassParent = vars.isPassParentEnvs
      }
    )
    row.cell(EnvironmentVariablesTextFieldWithBrowseButton())
      .bind(
        componentGet = EnvironmentVariablesTextFieldWithBrowseButton::getData,
        componentSet = EnvironmentVariablesTextFieldWithBrowseButton::setData,
        mav
      )
      .label(CLionExecutionBundle.message("debug.targets.edit.label.debugger.environment.variables"))
      .align(Align.FILL)
      .resizableColumn()
  }
}
