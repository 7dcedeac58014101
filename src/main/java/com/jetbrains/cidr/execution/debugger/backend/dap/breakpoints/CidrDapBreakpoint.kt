package com.jetbrains.cidr.execution.debugger.backend.dap.breakpoints

/**
 * A DAP breakpoint the driver has sent, tied to the id of the debugger codepoint it stands for;
 * a temporary breakpoint has no codepoint id.
 */
interface CidrDapBreakpoint {
  fun getCodepointId(): Int?
}
