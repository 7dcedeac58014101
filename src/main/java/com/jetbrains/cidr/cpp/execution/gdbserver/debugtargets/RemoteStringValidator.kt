/*
 * Rejects a blank remote string only while the custom script option is off, which mirrors
 * CustomScriptValidator.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.components.JBRadioButton
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.selected
import com.intellij.ui.layout.ValidationInfoBuilder
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import kotlin.jvm.internal.Ref

internal class RemoteStringValidator(private val customScriptEnabled: Ref.ObjectRef<Cell<JBRadioButton>>)
  : (ValidationInfoBuilder, JBTextField) -> ValidationInfo? {
  override fun invoke(validationInfo: ValidationInfoBuilder, textField: JBTextField): ValidationInfo? {
    // Whitespace-only text counts as blank; with the custom script button selected, this returns
    // null whatever the text. The error still leaves OK enabled.
    if (!customScriptEnabled.element!!.selected.invoke() && textField.text.isBlank()) {
      return validationInfo
        .error(CLionExecutionBundle.message("debug.targets.edit.message.empty.remote.arguments"))
        .withOKEnabled()
    }
    return null
  }
}
