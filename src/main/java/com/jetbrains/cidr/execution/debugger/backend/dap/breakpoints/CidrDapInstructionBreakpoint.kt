package com.jetbrains.cidr.execution.debugger.backend.dap.breakpoints

import org.eclipse.lsp4j.debug.InstructionBreakpoint

/**
 * An instruction breakpoint sent to the adapter; a temporary one has no codepoint id.
 */
class CidrDapInstructionBreakpoint(
    @Transient private val codepointId: Int?,
    instructionReference: String,
    condition: String?
) : InstructionBreakpoint(), CidrDapBreakpoint {

  init {
    setInstructionReference(instructionReference)
    setCondition(condition)
  }

  override fun getCodepointId(): Int? {
    return codepointId
  }
}
