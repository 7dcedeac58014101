/*
 * Builds the relation for a heap object and context by branching on the analysis's GlobalMode.
 * When GlobalMode holds, the result comes from ContextRelationBuilder; otherwise FalseRelation
 * supplies a constant-false relation, so nothing is derived.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.O
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

internal class AssignRelation(private val analysis: MayPointsToAnalysis) : (ExpressionBuilder, O, C) -> RmlRelationExpression {
  override operator fun invoke(builder: ExpressionBuilder, heap: O, context: C): RmlRelationExpression =
    builder.run {
      If(analysis.GlobalMode, ContextRelationBuilder(analysis, heap, context)) Else
      FalseRelation(heap, context)
    }
}
