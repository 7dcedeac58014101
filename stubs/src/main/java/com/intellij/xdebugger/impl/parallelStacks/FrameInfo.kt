// Stand-in for the host platform's parallel stacks FrameInfo: one frame of a stack as the parallel stacks view groups
// and shows it.
package com.intellij.xdebugger.impl.parallelStacks

import com.intellij.ui.ColoredTextContainer
import com.intellij.ui.SimpleTextAttributes
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XStackFrame
import java.awt.Color

open class FrameInfo(val frame: XStackFrame, val stack: XExecutionStack, val isTopFrame: Boolean) {
  /** Shows the frame as its text. */
  open fun customizePresentation(container: ColoredTextContainer, model: FrameTableModel, row: Int) {
    container.append(frame.toString(), SimpleTextAttributes.REGULAR_ATTRIBUTES)
  }

  companion object {
    @JvmField
    val COMMON_TEXT_COLOR: Color = Color.BLACK
  }
}
