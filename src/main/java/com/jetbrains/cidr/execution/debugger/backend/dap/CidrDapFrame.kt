/*
 * Stack frame model that keeps the adapter's numeric frame id for later scopes, evaluate and
 * data-breakpoint requests, and turns the DAP instruction pointer into an Address, using
 * Address.NULL when it is absent or unparsable.
 */
package com.jetbrains.cidr.execution.debugger.backend.dap

import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.backend.DebuggerSourceFileHash
import com.jetbrains.cidr.execution.debugger.backend.LLFrame

internal class CidrDapFrame(
  val id: Int,
  index: Int,
  function: String?,
  ideFilePath: String?,
  hash: DebuggerSourceFileHash?,
  line: Int,
  instructionPointer: DapAddress,
  language: DebuggerDriver.DebuggerLanguage?,
  optimized: Boolean,
  inlined: Boolean,
  module: String?
) : LLFrame(
  index,
  function,
  ideFilePath,
  hash,
  line,
  instructionPointer.toAddressSafe(),
  language,
  optimized,
  inlined,
  module
)
