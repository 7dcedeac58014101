/*
 * Decides how the debugger labels a value's type and a stack frame's function name, with default
 * bodies that implementations can override. The companion object is itself an implementation that
 * keeps both defaults.
 */
package com.jetbrains.cidr.execution.debugger

import com.intellij.ui.ColoredText
import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.cidr.execution.debugger.evaluation.CidrPhysicalValue
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.ValueRendererUtils

interface CidrFrameTypeDecorator {
  /**
   * The default shortens template types and ignores renderForUiLabel.
   */
  fun getValueDisplayType(value: CidrPhysicalValue, renderForUiLabel: Boolean = false): String {
    return ValueRendererUtils.shortenTemplateType(value.presentationVar.displayType)
  }

  fun getFrameFunctionColoredText(frame: CidrStackFrame,
                                  attributes: SimpleTextAttributes,
                                  renderForUiLabel: Boolean = false): ColoredText {
    return ColoredText.singleFragment(frame.frame.function, attributes)
  }

  /**
   * Because the companion implements the interface, the interface name alone serves as the default
   * decorator.
   */
  companion object Default: CidrFrameTypeDecorator
}
