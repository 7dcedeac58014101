/*
 * AST node for a conditional relation expression: the condition is a relation or boolean
 * expression, and both branches are relation expressions.
 */
package com.jetbrains.sourceglider.scripts.rml.dsl.ast

// if (<cond>) then {<then>} else {<else>}
class RmlIfExpr(
  val condition: Condition,
  val trueBranch: RmlRelationExpression,
  val falseBranch: RmlRelationExpression
  ) : RmlRelationExpression() {

  /**
   * Sealed, so a when over the condition covers just these two kinds.
   */
  sealed class Condition() {
    class RelationCondition(val expr : RmlRelationExpression) : Condition() {
      override fun toString() = expr.toString()
    }

    class BooleanCondition(val expr : RmlBooleanExpression) : Condition() {
      override fun toString() = expr.toString()
    }
  }

  override fun toString(): String {
    return "If $condition then { $trueBranch } else { $falseBranch }"
  }
}
