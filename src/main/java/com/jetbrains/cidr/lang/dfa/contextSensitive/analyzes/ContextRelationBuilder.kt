/*
 * Wraps StateLocationRelation in an existential over its state and location parameters. The result
 * holds for the captured heap object and context when some state and location satisfy that
 * relation.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.O
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

internal class ContextRelationBuilder(
  private val analysis: MayPointsToAnalysis,
  private val heap: O,
  private val context: C
) : (ExpressionBuilder) -> RmlRelationExpression {
  override fun invoke(builder: ExpressionBuilder): RmlRelationExpression =
    builder.exist(StateLocationRelation(builder, analysis, heap, context))
}
