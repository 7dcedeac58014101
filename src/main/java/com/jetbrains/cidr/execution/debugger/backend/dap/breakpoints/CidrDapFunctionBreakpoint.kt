package com.jetbrains.cidr.execution.debugger.backend.dap.breakpoints

import org.eclipse.lsp4j.debug.FunctionBreakpoint

/**
 * A breakpoint on the function called [name], sent to the adapter.
 */
class CidrDapFunctionBreakpoint(
    @Transient private val codepointId: Int?,
    name: String,
    condition: String?
) : FunctionBreakpoint(), CidrDapBreakpoint {

  init {
    setName(name)
    setCondition(condition)
  }

  override fun getCodepointId(): Int? {
    return codepointId
  }
}
