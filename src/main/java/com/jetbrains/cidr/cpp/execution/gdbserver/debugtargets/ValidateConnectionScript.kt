/*
 * Validator for the connection-script text area that reports an error only when the custom-script
 * radio button is selected and the script text is blank.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.components.JBRadioButton
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.selected
import com.intellij.ui.layout.ValidationInfoBuilder
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import kotlin.jvm.internal.Ref

class ValidateConnectionScript(private val customScriptEnabled: Ref.ObjectRef<Cell<JBRadioButton>>) : ((ValidationInfoBuilder, JBTextArea) -> ValidationInfo?) {
  override fun invoke(builder: ValidationInfoBuilder, field: JBTextArea): ValidationInfo? {
    // The radio button's cell is read through a shared reference at validation time, so it must be
    // assigned first or the assertion throws.
    if (!customScriptEnabled.element!!.selected.invoke()) {
      return null
    }
    // Whitespace-only text counts as blank; the error leaves the dialog's OK action enabled.
    if (field.text.isBlank()) {
      return builder.error(CLionExecutionBundle.message("debug.targets.edit.message.empty.connection.script")).withOKEnabled()
    }
    return null
  }
}
