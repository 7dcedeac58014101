/*
 * Reports an empty custom script as an error, but only while the custom script radio button is
 * selected.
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

internal class CustomScriptValidator(private val customScriptEnabled: Ref.ObjectRef<Cell<JBRadioButton>>)
  : (ValidationInfoBuilder, JBTextArea) -> ValidationInfo? {
  override fun invoke(validationInfo: ValidationInfoBuilder, textArea: JBTextArea): ValidationInfo? {
    // isBlank also rejects whitespace-only text such as "  "; while the remote string option is
    // chosen instead, this returns null for any text.
    if (customScriptEnabled.element!!.selected() && textArea.text.isBlank()) {
      // withOKEnabled shows the error but leaves the dialog's OK button usable.
      return validationInfo
        .error(CLionExecutionBundle.message("debug.targets.edit.message.empty.connection.script"))
        .withOKEnabled()
    }
    return null
  }
}
