/*
 * Builds one relation expression over statement s, context k, variable v and value c. It draws on
 * reachability, constant-assignment and variable-kind relations.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

class ConstAssignmentReached(private val analysis: MayPointsToAnalysis) : (ExpressionBuilder, S, K, V, C) -> RmlRelationExpression {

  override fun invoke(unite: ExpressionBuilder, s: S, k: K, v: V, c: C): RmlRelationExpression {
    // Nested plus joins three terms: reached(s,k) times AssignmentFromConstAll(s,k,v,c); v having
    // references or a reference type, times v not being const; and v being complex, times v absent
    // from arrayVar for any second argument. Only the first term depends on s, k or c.
    return unite.plus(
      unite.plus(
        unite.times(
          unite(reached, s, k), unite(analysis.AssignmentFromConstAll, s, k, v, c)),
        unite.times(
          unite.plus(unite(hasReferences, s, v), unite(GlobalInput.referenceTypeVariable, v)),
          unite.not(unite(GlobalInput.constVariable, v)))),
      unite.times(
        unite(complexVariable, v),
        unite.not(unite(GlobalInput.arrayVar, v, unite.some))))
  }
}
