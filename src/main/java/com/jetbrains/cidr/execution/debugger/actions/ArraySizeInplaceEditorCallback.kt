/*
 * Turns a size typed into an inplace editor into a new watch that views the dereferenced base
 * expression as an array of that many elements. The watch is added to the watches view later, on
 * the UI thread.
 */
package com.jetbrains.cidr.execution.debugger.actions

import com.intellij.xdebugger.impl.breakpoints.XExpressionImpl
import com.intellij.xdebugger.impl.frame.XWatchesView
import com.intellij.xdebugger.impl.ui.DebuggerUIUtil

private class ArraySizeInplaceEditorCallback(private val baseExprDeref: String, private val watchesView: XWatchesView) :
  (String) -> Unit {
  override fun invoke(size: String) {
    // "expr @ n" shows the dereferenced expression as an array of n elements
    val watchExpression = XExpressionImpl.fromText("$baseExprDeref @ $size")
    val view = watchesView
    // The view is captured before the call so that the deferred task adds the watch to the view
    // this callback was built with.
    DebuggerUIUtil.invokeLater { addWatch(view, watchExpression) }
  }

  private fun addWatch(watchesView: XWatchesView, watchExpression: XExpressionImpl) {
    watchesView.addWatchExpression(watchExpression, -1, true)
  }
}
