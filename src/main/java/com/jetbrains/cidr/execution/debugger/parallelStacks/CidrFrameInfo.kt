/*
 * Shows a native debugger frame as a row in the parallel stacks view and decides which frames
 * count as the same. Rendering writes an optional grey "inlined" label and then either the
 * function name or, when the frame has no symbol info, its program counter. Text that is too long
 * is cropped, and the row gets a provider for the full text. equals and hashCode use the same key
 * (function name if symbols exist, else program counter), so frames from different stacks can
 * match.
 */
package com.jetbrains.cidr.execution.debugger.parallelStacks

import com.intellij.ui.ColoredTextContainer
import com.intellij.ui.SimpleTextAttributes
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.impl.parallelStacks.FrameInfo
import com.intellij.xdebugger.impl.parallelStacks.FrameTableModel
import com.jetbrains.cidr.execution.CidrDebuggerBundle
import com.jetbrains.cidr.execution.debugger.backend.LLFrame

class CidrFrameInfo(frame: XStackFrame, stack: XExecutionStack, isTopFrame: Boolean, val llFrame: LLFrame): FrameInfo(frame, stack, isTopFrame) {
  override fun customizePresentation(container: ColoredTextContainer, model: FrameTableModel, row: Int) {
    val prefix = if (llFrame.inlined) "${CidrDebuggerBundle.message("stack.frame.label.inlined")} " else ""
    val functionId = if (llFrame.hasSymbolInfo()) llFrame.function else llFrame.programCounter.toString()
    val functionIdAttributes = if (llFrame.hasSymbolInfo()) SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, COMMON_TEXT_COLOR) else SimpleTextAttributes.GRAYED_SMALL_ATTRIBUTES
    val maxCharsNonCropped = model.maxNonCroppedCharacters
    // Crop when label plus identifier exceed the model's limit: with limit 20, an 8-char prefix
    // and a 30-char identifier, 38 > 20, so the first 12 identifier chars plus "..." are shown.
    val shortFunctionId = if (prefix.length + functionId.length > maxCharsNonCropped) {
      // The provider rebuilds the uncropped label and identifier with their own attributes, so the
      // row's full text keeps the same styling.
      model.setRowFullContentProvider(row) {
        val coloredText = ArrayList<Pair<String, SimpleTextAttributes>>()
        if (prefix.isNotEmpty()) {
          coloredText.add(prefix to SimpleTextAttributes.GRAYED_SMALL_ATTRIBUTES)
        }
        coloredText.add(functionId to functionIdAttributes)
        coloredText
      }
      functionId.substring(0, maxCharsNonCropped - prefix.length) + "..."
    } else {
      functionId
    }
    if (prefix.isNotEmpty()) {
      container.append(prefix, SimpleTextAttributes.GRAYED_SMALL_ATTRIBUTES)
    }
    container.append(shortFunctionId, functionIdAttributes)
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other?.javaClass != javaClass) return false

    other as CidrFrameInfo

    // Frames that differ in symbol availability are never equal. Otherwise only the function name
    // or the program counter is compared, ignoring the stack and top-frame flag.
    if (llFrame.hasSymbolInfo() != other.llFrame.hasSymbolInfo()) {
      return false
    }
    when {
      llFrame.hasSymbolInfo() -> {
        if (llFrame.function != other.llFrame.function) return false
      }
      else -> {
        if (llFrame.programCounter != other.llFrame.programCounter) return false
      }
    }

    return true
  }

  override fun hashCode(): Int {
    return if (llFrame.hasSymbolInfo()) {
      llFrame.function.hashCode()
    }
    else {
      llFrame.programCounter.hashCode()
    }
  }
}
