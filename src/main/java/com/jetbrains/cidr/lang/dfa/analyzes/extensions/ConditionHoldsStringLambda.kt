/*
 * Matches an O that conditionVar2 links to the B constant true, the "==" constant and two V
 * values, where each value receives at s under k some C that is a string literal with the same
 * str.
 */
package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.conditionVar2
import com.intellij.rml.dfa.analyzes.input.B
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.analyzes.input.P
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.analyzes.input.STR
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

/**
 * o, s and k come from ConditionHoldsExistLambda; v1, v2 and str are the values its exist binds.
 */
internal class ConditionHoldsStringLambda(val builder: ExpressionBuilder,
                                          val o: O,
                                          val s: S,
                                          val k: K) : (V, V, STR) -> RmlRelationExpression {
  override fun invoke(v1: V, v2: V, str: STR): RmlRelationExpression {
    return with(builder) {
      // Passing one str to both exist terms forces the two sides to carry the same literal text;
      // if the literals differ, no tuple results.
      conditionVar2(o, const<B>(true), v1, v2, const<P>("==")) *
      exist(ConditionHoldsV1Lambda(builder, s, k, v1, str)) *
      exist(ConditionHoldsV2Lambda(builder, s, k, v2, str))
    }
  }
}
