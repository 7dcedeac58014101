/*
 * Adds a run-with-privileges checkbox to a UI DSL row, labelled for administrator on Windows or
 * root elsewhere, and bound to the task state's runWithPrivileges flag.
 */
package com.jetbrains.cidr.cpp.execution

import com.intellij.openapi.util.SystemInfo
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindSelected
import com.jetbrains.cidr.CidrExecutionBundle

internal class PrivilegesCheckBoxConfigurator(private val task: CMakeExplicitTargetBeforeRunTask) : (Row) -> Unit {
  override fun invoke(row: Row) {
    val text = if (SystemInfo.isWindows) CidrExecutionBundle.message("run.with.administrator.privileges")
    else CidrExecutionBundle.message("run.with.root.privileges")
    row.checkBox(text).bindSelected(task.state::runWithPrivileges)
  }
}
