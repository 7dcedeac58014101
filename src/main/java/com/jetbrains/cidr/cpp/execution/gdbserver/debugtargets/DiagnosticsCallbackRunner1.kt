/*
 * Wraps a no-argument callback as a radio-button action handler that ignores the event and button.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.ui.components.JBRadioButton
import java.awt.event.ActionEvent

class DiagnosticsCallbackRunner1(private val diagnosticsCallBack: () -> Any?) : ((ActionEvent, JBRadioButton) -> Unit) {
  override fun invoke(t: ActionEvent, u: JBRadioButton) {
    // Any value the callback returns is discarded.
    diagnosticsCallBack()
  }
}
