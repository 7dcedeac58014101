/*
 * Adds a panel group holding two checkboxes for the reset-before-load and reset-after-load flags,
 * each bound to the parameters object through getter and setter objects.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.RowLayout
import com.intellij.ui.dsl.builder.bindSelected
import com.jetbrains.cidr.cpp.CLionExecutionBundle

internal class ResetOptionsGroup(private val debugTargetParameters: DebugTargetParameters): (Panel) -> Unit {
  override fun invoke(panel: Panel) {
    with(panel) {
      row { }.layout(RowLayout.LABEL_ALIGNED)
      row {
        // The checkbox text is empty, so the visible text comes from the attached label;
        // bindSelected reads the flag on reset and writes it back on apply.
        checkBox("").label(CLionExecutionBundle.message("debug.targets.edit.reset.label.before.download")).bindSelected(
          ResetBeforeLoadGetter(debugTargetParameters), ResetBeforeLoadSetter(debugTargetParameters))

        // Sits in the same row as the first checkbox.
        checkBox("").label(CLionExecutionBundle.message("debug.targets.edit.reset.label.after.download")).bindSelected(
          ResetAfterLoadGetter(debugTargetParameters), ResetAfterLoadSetter(debugTargetParameters))
      }
    }
  }
}
