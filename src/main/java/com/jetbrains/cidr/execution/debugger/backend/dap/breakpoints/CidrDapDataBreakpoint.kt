/*
 * Adapts the LSP4J data breakpoint to CidrDapBreakpoint, setting its fields at construction and
 * holding the codepoint id in a transient field that Gson-style serializers omit.
 */
package com.jetbrains.cidr.execution.debugger.backend.dap.breakpoints

import org.eclipse.lsp4j.debug.DataBreakpoint
import org.eclipse.lsp4j.debug.DataBreakpointAccessType

class CidrDapDataBreakpoint(
    @Transient private val codepointId: Int?,
    dataId: String,
    accessType: DataBreakpointAccessType,
    condition: String?
) : DataBreakpoint(), CidrDapBreakpoint {

  init {
    setDataId(dataId)
    setAccessType(accessType)
    setCondition(condition)
  }

  override fun getCodepointId(): Int? {
    return codepointId
  }
}
