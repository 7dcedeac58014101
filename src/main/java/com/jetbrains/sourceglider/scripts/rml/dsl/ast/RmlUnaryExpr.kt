/*
 * AST node applying a unary operator to a relation expression; NOT is the only operator.
 */
package com.jetbrains.sourceglider.scripts.rml.dsl.ast

// negation for now
class RmlUnaryExpr(
  val subexpr: RmlRelationExpression,
  val unaryOp: RelationUnaryOp
) : RmlRelationExpression() {
  override fun toString(): String {
    return when (unaryOp) {
      RelationUnaryOp.NOT -> "!" + "(" + subexpr + ")"
    }
  }

  enum class RelationUnaryOp {
    NOT
  }
}
