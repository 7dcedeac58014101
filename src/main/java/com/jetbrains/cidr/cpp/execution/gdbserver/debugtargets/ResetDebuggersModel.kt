/*
 * Rebuilds the captured debuggers combo box model from the supplied debugger data each time it is
 * invoked.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.openapi.ui.ComponentWithBrowseButton
import com.jetbrains.cidr.cpp.execution.remote.DebuggerData
import com.jetbrains.cidr.cpp.execution.remote.DebuggersComboBoxWithModel
import javax.swing.JComboBox

class ResetDebuggersModel(private val debuggers: DebuggersComboBoxWithModel) : ((ComponentWithBrowseButton<JComboBox<*>>, DebuggerData) -> Unit) {
  /**
   * The browse-button component argument is ignored; only the captured combo box is updated.
   */
  override fun invoke(button: ComponentWithBrowseButton<JComboBox<*>>, debuggerData: DebuggerData) {
    debuggers.resetModel(debuggerData)
  }
}
