/*
 * Builds the same constant-or-variable index condition as Lambda2 for c, s, k and o. The variable
 * branch goes through Lambda3Inner1, which also checks the index against the sign of c. The sum is
 * again multiplied by integerConstant(c).
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.O
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

// (constant index expression, or some variable index checked against the sign of c) and c is an integer constant
internal object ArrayIndexOutOfBoundsProgram2Lambda3 : Function5<ExpressionBuilder, S, K, C, O, RmlRelationExpression> {
  override fun invoke(eb: ExpressionBuilder, s: S, k: K, c: C, o: O): RmlRelationExpression {
    return with(eb) {
      val left =
          GlobalInput.arrayConstIndexExpr(s, c, o) +
              exist(ArrayIndexOutOfBoundsProgram2Lambda3Inner1(this, s, o, k, c))
      val right = GlobalInput.integerConstant(c)
      left * right
    }
  }
}
