/*
 * Does the same as ArrayIndexOutOfBoundsAnalysisProgram2Lambda2Lambda1Lambda2, except that the
 * last argument to substitutePlaceholders2 is the false B constant. k, c1, c2 and mPrev are
 * captured when the object is built, and the builder arrives as the invoke argument.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.B
import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.substitutePlaceholders2
import com.intellij.rml.dfa.rml.DfaConstants
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

internal class ArrayIndexOutOfBoundsAnalysisProgram2Lambda2Lambda1Lambda3(private val k: K,
                                                                                   private val c1: C,
                                                                                   private val c2: C,
                                                                                   private val mPrev: M) : Function1<ExpressionBuilder, RmlRelationExpression> {
  override fun invoke(assign: ExpressionBuilder): RmlRelationExpression {
    return with(assign) {
      // with(assign) makes the builder the receiver, so _const resolves on it. key!! throws
      // NullPointerException when falseValue has no key.
      substitutePlaceholders2(
        k,
        c1,
        c2,
        mPrev,
        _const(DfaConstants.falseValue.key!!, B::class)
      )
    }
  }
}
