package com.jetbrains.cidr.execution.debugger.backend.dap.breakpoints

import com.jetbrains.cidr.execution.debugger.backend.dap.DebuggerPath
import org.eclipse.lsp4j.debug.SourceBreakpoint

/**
 * A line breakpoint sent to the adapter for the file it knows as [debuggerPath]; a temporary one has no codepoint id.
 */
class CidrDapSourceBreakpoint(
    @Transient private val codepointId: Int?,
    @Transient val debuggerPath: DebuggerPath,
    line: Int,
    condition: String?,
    logMessage: String?
) : SourceBreakpoint(), CidrDapBreakpoint {

  init {
    setLine(line)
    setCondition(condition)
    setLogMessage(logMessage)
  }

  override fun getCodepointId(): Int? {
    return codepointId
  }
}
