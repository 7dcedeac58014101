/*
 * Bundles an assignment expression with its converter as a no-argument function that runs the
 * converter on that expression when invoked.
 */
package com.jetbrains.swift.symbols.swiftoc.translator.visitors

import com.jetbrains.cidr.lang.psi.OCAssignmentExpression

private class AssignmentConvertAction(
  private val convertAssignment: AssignmentConverter,
  private val expression: OCAssignmentExpression
) : () -> Unit {

  override fun invoke() {
    convertAssignment(expression)
  }
}
