package com.jetbrains.cidr.execution.debugger

import com.intellij.xdebugger.frame.XValue
import com.jetbrains.cidr.execution.debugger.evaluation.CidrPhysicalValue

object CidrWatchpointUtil {
  /**
   * Only a value of the debuggee with an expression to evaluate it again can be watched.
   */
  @JvmStatic
  fun canAddWatchpoint(value: XValue?): Boolean = value is CidrPhysicalValue && value.evaluationExpression.isNotBlank()
}
