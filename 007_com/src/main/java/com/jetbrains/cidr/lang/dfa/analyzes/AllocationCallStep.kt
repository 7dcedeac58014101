/*
 * A stateless singleton that wraps AllocationMemoryStep in exist for the given k and c. The step's
 * constructor takes c before k, the reverse of invoke's order.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

internal object AllocationCallStep : Function3<ExpressionBuilder, K, C, RmlRelationExpression> {
  override fun invoke(builder: ExpressionBuilder, k: K, c: C): RmlRelationExpression =
    builder.exist(AllocationMemoryStep(builder, c, k))
}
