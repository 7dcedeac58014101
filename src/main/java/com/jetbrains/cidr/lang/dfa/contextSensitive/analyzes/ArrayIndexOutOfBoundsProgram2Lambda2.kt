/*
 * Builds the condition that the integer constant c reaches an array index in statement s on o. The
 * index is either a constant index expression or some index variable that may point to c. The
 * variable case is handed to Lambda2Inner1 and quantified with exist.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.O
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

// (constant index expression, or some variable index that may point to c) and c is an integer constant
internal object ArrayIndexOutOfBoundsProgram2Lambda2 : Function5<ExpressionBuilder, S, K, C, O, RmlRelationExpression> {
  override fun invoke(eb: ExpressionBuilder, s: S, k: K, c: C, o: O): RmlRelationExpression {
    return with(eb) {
      // exist ranges over the V argument of Lambda2Inner1, which captures this builder and the
      // fixed s, o, k and c.
      val left =
          GlobalInput.arrayConstIndexExpr(s, c, o) +
              exist(ArrayIndexOutOfBoundsProgram2Lambda2Inner1(this, s, o, k, c))
      val right = GlobalInput.integerConstant(c)
      // Multiplying the whole sum means integerConstant(c) is required in both alternatives, not
      // only the variable one.
      left * right
    }
  }
}
