package com.jetbrains.cidr.execution.debugger.breakpoints

import com.jetbrains.cidr.execution.CidrDebuggerBundle

/**
 * How a breakpoint's hit count is compared with the count the user set.
 */
enum class CidrBreakpointHitCountMode(private val messageKey: String) {
  EQUAL("debug.breakpoint.hit.count.mode.equal"),
  GREATER_OR_EQUAL("debug.breakpoint.hit.count.mode.greater.or.equal"),
  MULTIPLE_OF("debug.breakpoint.hit.count.mode.multiple.of");

  override fun toString(): String = CidrDebuggerBundle.message(messageKey)
}
