package com.jetbrains.cidr.execution.debugger.backend

/**
 * A breakpoint set in the debugger engine on a symbol (function name) rather than a source line.
 */
class LLSymbolicBreakpoint(id: Int) : LLCodepoint(id)
