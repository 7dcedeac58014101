package com.jetbrains.cidr.execution.debugger.evaluation

import com.jetbrains.cidr.execution.debugger.CidrDebugProcess
import com.jetbrains.cidr.execution.debugger.backend.LLValue

/**
 * The value of an expression the debugger evaluated.
 */
class CidrEvaluatedValue(process: CidrDebugProcess, value: LLValue, expression: String) : CidrPhysicalValue(process, value, expression)
