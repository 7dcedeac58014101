package com.jetbrains.cidr.execution.debugger.backend.dap

import com.jetbrains.cidr.execution.debugger.backend.LLValue
import com.jetbrains.cidr.execution.debugger.backend.features.AddressQualifierSupport
import org.eclipse.lsp4j.debug.EvaluateResponse
import org.eclipse.lsp4j.debug.Variable

/**
 * A missing type becomes an empty string, and the address stays null when the memory reference is
 * absent or unparseable.
 */
internal class CidrDapValue private constructor(
  name: String,
  value: String,
  type: String,
  address: DapAddress,
  fullExpression: String?,
  val parentVariablesReference: Int?,
  val variablesReference: Int,
  val childrenCount: Int?,
) : LLValue(
  name,
  type,
  type,
  address.toUnsignedLongSafe(),
  value,
  name,
  fullExpression,
) {
  companion object {
    private fun calculateChildrenCount(namedVariables: Int?, indexedVariables: Int?, childrenReference: Int): Int? {
      // With neither count reported, the number of children is unknown and null is returned.
      if (namedVariables == null && indexedVariables == null) return null

      // One missing count is treated as 0. For example, named = 2 with indexed absent gives 2.
      val named = namedVariables ?: 0
      val indexed = indexedVariables ?: 0

      // [namedVariables] and [indexedVariables] might sum up to zero while [childrenReference] is non-zero,
      // in which case the children count is treated as unknown.
      return (named + indexed).takeIf { it > 0 || childrenReference == 0 }
    }

    fun createFromVariable(
      parentVariablesReference: Int?,
      variable: Variable,
      qualifierSupport: AddressQualifierSupport?
    ): CidrDapValue {
      // The children count is derived from the counts and the variablesReference. For example,
      // counts of 0 and 0 with reference 5 give null, while with reference 0 they give 0.
      return CidrDapValue(
        variable.name,
        variable.value,
        variable.type ?: "", // FIXME: should it be null in some cases?
        DapAddress(variable.memoryReference, qualifierSupport),
        variable.evaluateName,
        parentVariablesReference,
        variable.variablesReference,
        calculateChildrenCount(variable.indexedVariables, variable.namedVariables, variable.variablesReference)
      )
    }

    fun createFromEvaluateResponse(
      expression: String,
      result: EvaluateResponse,
      qualifierSupport: AddressQualifierSupport?
    ): CidrDapValue {
      return CidrDapValue(
        expression,
        result.result,
        result.type ?: "",
        DapAddress(result.memoryReference, qualifierSupport),
        expression, // FIXME: should it be null for non-top-level variables? provide more investigation
        null, // FIXME: does it make sense to find parent reference in this case at which the expression was evaluated?
        result.variablesReference,
        calculateChildrenCount(result.indexedVariables, result.namedVariables, result.variablesReference)
      )
    }
  }
}
