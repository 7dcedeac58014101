/*
 * Single centered label, shown disabled, saying symbol servers are not available. It keeps no
 * state, so one shared object can be used for every build.
 */
package com.jetbrains.cidr.execution.debugger

import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Row
import com.jetbrains.cidr.execution.CidrDebuggerBundle

internal object NotAvailableRow : (Row) -> Unit {
  override fun invoke(row: Row) {
    row.label(CidrDebuggerBundle.message("debug.settings.symbolServersNotAvailable.label")).
    align(AlignX.CENTER).
    enabled(false)
  }
}
