package com.jetbrains.cidr.execution.debugger.breakpoints

/**
 * Breakpoint properties that can make a breakpoint stop only at certain hits: when [hitCountEnabled], the breakpoint
 * stops when its hit count relates to [hitCountValue] as [hitCountMode] says.
 */
interface CidrBreakpointPropertiesWithHitCount {
  var hitCountEnabled: Boolean
  var hitCountMode: CidrBreakpointHitCountMode
  var hitCountValue: Int
}
