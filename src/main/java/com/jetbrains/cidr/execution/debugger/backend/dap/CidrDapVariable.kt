package com.jetbrains.cidr.execution.debugger.backend.dap

import com.jetbrains.cidr.execution.debugger.backend.LLFrame
import com.jetbrains.cidr.execution.debugger.backend.LLValue

/**
 * A variable of a scope of [frame] as the adapter reports it (e.g. a register); [variablesReference] lists its children
 * (0: none).
 */
internal class CidrDapVariable(
  name: String,
  val frame: LLFrame,
  value: String,
  type: String?,
  val variablesReference: Int,
  val isChanged: Boolean,
) : LLValue(name, type ?: "", null, null, value, name, null)
