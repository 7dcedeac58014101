/*
 * Supplies default debugger rendering: a value's type string, shortened by ValueRendererUtils when
 * the C++ name decoration setting is on, and a frame's function name as a single styled fragment.
 * The Default companion lets callers use these defaults directly.
 */
package com.jetbrains.cidr.execution.debugger

import com.intellij.ui.ColoredText
import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.cidr.execution.debugger.evaluation.CidrPhysicalValue
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.ValueRendererUtils

interface CidrFrameTypeDecorator {
  fun getValueDisplayType(value: CidrPhysicalValue, renderForUiLabel: Boolean = false): String {
    return if (CidrDebuggerSettings.getInstance().isCxxNameDecorationEnabled) ValueRendererUtils.shortenTemplateType(value.getType()) else value.getType()
  }

  fun getFrameFunctionColoredText(frame: CidrStackFrame, attributes: SimpleTextAttributes, renderForUiLabel: Boolean = false): ColoredText {
    return ColoredText.singleFragment(frame.getFrame().getFunction(), attributes)
  }

  companion object Default: CidrFrameTypeDecorator
}
