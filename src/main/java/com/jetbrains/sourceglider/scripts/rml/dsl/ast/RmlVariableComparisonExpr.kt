/*
 * A relation expression comparing two attribute values, variables or constants, with one of six
 * operators; toString prints left, the operator's sign, then right.
 */
package com.jetbrains.sourceglider.scripts.rml.dsl.ast

/** Compares two attribute values: variables or constants. */
class RmlVariableComparisonExpr(
  val left: RmlArgument?,
  val right: RmlArgument?,
  val binOp: AttributeBinOp
) : RmlRelationExpression() {
  enum class AttributeBinOp(val sign: String) {
    EQ("=="),
    NEQ("!="),
    LESS("<"),
    LESS_EQ("<="),
    GREATER(">"),
    GREATER_EQ(">=")
  }

  override fun toString(): String = "$left ${binOp.sign} $right"
}
