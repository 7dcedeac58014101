package com.jetbrains.cidr.execution.debugger

/**
 * The kind of breakpoint a breakpoint handler sets, as usage statistics name it.
 */
enum class CidrBreakpointStatisticKind {
  Watchpoint
}
