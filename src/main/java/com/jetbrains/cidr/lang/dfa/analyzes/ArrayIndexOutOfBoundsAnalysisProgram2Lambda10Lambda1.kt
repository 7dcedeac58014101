/*
 * Supplies the body of the forAll built in ArrayIndexOutOfBoundsAnalysisProgram2Lambda10. For each
 * quantified C i2, it makes arrayIndexOutOfBounds(o, i2, some) imply the sum of a GTEQ comparison
 * of i2's argument against the captured i's argument and analysis.Infinity(i2).
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.rml.dsl.ast.AttributeBinOp
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.ast.RmlVariableComparisonExpr
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

internal class ArrayIndexOutOfBoundsAnalysisProgram2Lambda10Lambda1(
  private val assign: ExpressionBuilder, private val o: O,
  private val i: C,
  private val analysis: ArrayIndexOutOfBoundsAnalysis
) : Function1<C, RmlRelationExpression> {
  /**
   * i2 is bound by the quantifier, while i, o and assign are fixed when the object is built.
   */
  override fun invoke(i2: C): RmlRelationExpression {
    return with(assign) {
      arrayIndexOutOfBounds(o, i2, some) implies (
        RmlVariableComparisonExpr(i2.argument, i.argument, AttributeBinOp.GTEQ) +
        analysis.Infinity(i2)
      )
    }
  }
}
