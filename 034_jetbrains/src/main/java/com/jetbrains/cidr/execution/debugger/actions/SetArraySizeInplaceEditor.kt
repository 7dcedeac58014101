package com.jetbrains.cidr.execution.debugger.actions

import com.intellij.codeInsight.hint.HintManager
import com.intellij.openapi.ui.Messages
import com.intellij.xdebugger.impl.ui.tree.XDebuggerTreeValueNodeInplaceEditor
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl
import com.jetbrains.cidr.execution.CidrDebuggerBundle

private class SetArraySizeInplaceEditor(
  valueNode: XValueNodeImpl,
  nodeName: String,
  private val callback: (newSize: String) -> Unit,
) : XDebuggerTreeValueNodeInplaceEditor("setArraySize", valueNode, nodeName) {
  override fun doOKAction() {
    val newSize = expression.expression

    // A blank size never reaches the callback. It shows an error instead.
    if (newSize.isNotBlank()) {
      callback(newSize)
    }
    else {
      val errorMessage = CidrDebuggerBundle.message("debugger.variables.viewAsArray.enterSize.error")

      // The hint needs an editor to anchor to, so without one the error appears in a dialog over
      // the tree.
      if (editor != null) {
        HintManager.getInstance().showErrorHint(editor, errorMessage)
      }
      else {
        Messages.showErrorDialog(myTree, errorMessage)
      }
    }

    // This runs on both paths, so the editor closes even after an error.
    super.doOKAction()
  }
}
