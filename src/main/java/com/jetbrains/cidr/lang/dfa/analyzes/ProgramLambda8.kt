/*
 * Builds a relation for an O, an index i and a previous M by wrapping ProgramLambda8Exist in
 * exist, so the allocation is the quantified variable rather than a parameter. The parameter order
 * here is (O, C, M), unlike ProgramLambda6 and ProgramLambda7, which take the allocation first.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

@Suppress("PrivatePropertyName")
internal class ProgramLambda8(private val analysis: ArrayIndexOutOfBoundsAnalysis) : Function4<ExpressionBuilder, O, C, M, RmlRelationExpression> {
  override fun invoke(p1: ExpressionBuilder, p2: com.intellij.rml.dfa.analyzes.input.O, p3: com.intellij.rml.dfa.analyzes.input.C, p4: com.intellij.rml.dfa.analyzes.input.M): RmlRelationExpression {
    val exprBuilder: ExpressionBuilder = p1
    val o: O = p2
    val i: C = p3
    val mPrev: M = p4
    return (exprBuilder.exist(
      ProgramLambda8Exist(
        exprBuilder = exprBuilder,
        analysis = analysis,
        i = i,
        o = o,
        mPrev = mPrev
      )
    ))
  }
}
