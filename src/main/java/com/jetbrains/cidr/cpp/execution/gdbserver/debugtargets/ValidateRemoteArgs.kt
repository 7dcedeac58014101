/*
 * Validator for the remote-arguments field and the inverse of the connection-script check: it
 * reports an error only when custom script is not selected.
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

class ValidateRemoteArgs(private val customScriptEnabled: Ref.ObjectRef<Cell<JBRadioButton>>) : ((ValidationInfoBuilder, JBTextField) -> ValidationInfo?) {
  override fun invoke(builder: ValidationInfoBuilder, field: JBTextField): ValidationInfo? {
    // Custom-script mode makes remote arguments unused, so no error; an unassigned reference cell
    // throws here.
    if (customScriptEnabled.element!!.selected.invoke()) {
      return null
    }
    // Whitespace-only text is treated as empty, and the error keeps OK enabled.
    if (field.text.isBlank()) {
      return builder.error(CLionExecutionBundle.message("debug.targets.edit.message.empty.remote.arguments")).withOKEnabled()
    }
    return null
  }
}
