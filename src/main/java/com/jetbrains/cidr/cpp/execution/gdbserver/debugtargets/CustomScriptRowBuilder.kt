/*
 * Adds a text area of five rows and thirty columns for the custom connection script. The area is
 * bound to the parameters through the getter and setter, shown only while the custom script radio
 * button is selected, and checked by CustomScriptValidator.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.ui.components.JBRadioButton
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.LabelPosition
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.columns
import com.intellij.ui.dsl.builder.rows
import com.intellij.ui.dsl.builder.selected
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import kotlin.jvm.internal.Ref

internal class CustomScriptRowBuilder(
  private val customScriptEnabled: Ref.ObjectRef<Cell<JBRadioButton>>,
  private val debugTargetParameters: DebugTargetParameters
) : (Row) -> Unit {
  override fun invoke(row: Row) {
    // customScriptEnabled.element must already hold the radio button cell before this runs, or the
    // non-null assertion throws; visibility then follows the button's selection.
    row
      .textArea().rows(5).columns(30)
      .label(CLionExecutionBundle.message("debug.targets.edit.label.script"), LabelPosition.TOP)
      .bindText(
        CustomScriptGetter(debugTargetParameters),
        CustomScriptSetter(debugTargetParameters)
      )
      .validationInfo(CustomScriptValidator(customScriptEnabled))
      .visibleIf(customScriptEnabled.element!!.selected)
      .align(Align.FILL)
      .resizableColumn()
  }
}
