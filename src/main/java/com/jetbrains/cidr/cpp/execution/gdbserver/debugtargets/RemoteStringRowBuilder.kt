/*
 * Adds a labeled, full-width text field for the gdb remote string, bound through its getter and
 * setter and given a hint. The field is shown only while the custom script radio button is not
 * selected, so it is the opposite of the custom script area.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.ui.components.JBRadioButton
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.selected
import com.intellij.ui.layout.not
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import kotlin.jvm.internal.Ref

internal class RemoteStringRowBuilder(
  private val customScriptEnabled: Ref.ObjectRef<Cell<JBRadioButton>>,
  private val debugTargetParameters: DebugTargetParameters
) : (Row) -> Unit {
  override fun invoke(row: Row) {
    // customScriptEnabled.element must be set before this runs; input is checked by
    // RemoteStringValidator.
    row
      .textField()
      .bindText(RemoteStringGetter(debugTargetParameters), RemoteStringSetter(debugTargetParameters))
      .label(CLionExecutionBundle.message("gdbRemote.command"))
      .visibleIf(customScriptEnabled.element!!.selected.not())
      .validationInfo(RemoteStringValidator(customScriptEnabled))
      .applyToComponent(RemoteStringHintApplier)
      .align(AlignX.FILL)
      .resizableColumn()
  }
}
