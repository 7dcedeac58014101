/*
 * AST statement pairing a boolean condition with a statement block, without an else branch.
 */
package com.jetbrains.sourceglider.scripts.rml.dsl.ast

// if (<cond>) {<then>}
class RmlIfStatement(
  val condition: RmlBooleanExpression,
  val body: RmlStatementBlock
) : RmlStatement() {
  override fun toString(): String {
    return "If ($condition) { $body }"
  }
}
