/*
 * Registers two rules on a statement block that both unite into analysis.OutgoingPTAll: one given
 * by OutgoingPTAllPropagation, one derived from field flow.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.O
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.StatementBlockBuilder

internal class OutgoingPointsToRules(
    private val analysis: MayPointsToAnalysis
) : (StatementBlockBuilder) -> Unit {
  override fun invoke(program: StatementBlockBuilder) {
    program.unite(analysis.OutgoingPTAll, OutgoingPTAllPropagation(analysis))

    // Holds for (s, k, x, a) when s and k are cumulatively reached and fieldFlow links s and x to
    // some o1. That o1 must point to some c1 at any s1 and k1 where PTFilter(s1, x, a) holds.
    program.unite(analysis.OutgoingPTAll) { s, k, x, a ->
      analysis.CumulativeReached(s, k) *
          exist { o1: O ->
            fieldFlow(s, x, some, o1) *
                exist { s1: S, k1: K, c1: C ->
                  analysis.CumulativePT(s1, k1, o1, c1) * analysis.PTFilter(s1, x, a)
                }
          }
    }
  }
}
