/*
 * Sets a localized placeholder hint on the remote string text field, which appears while the field
 * is empty.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.ui.components.JBTextField
import com.jetbrains.cidr.cpp.CLionExecutionBundle

internal object RemoteStringHintApplier : (JBTextField) -> Unit {
  override fun invoke(textField: JBTextField) {
    textField.emptyText.text = CLionExecutionBundle.message("gdbRemote.command.hint")
  }
}
