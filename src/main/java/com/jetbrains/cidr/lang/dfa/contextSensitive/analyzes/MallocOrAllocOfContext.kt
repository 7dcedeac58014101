/*
 * Supplies, for a fixed c, a one-argument function that `exist` in ExistsMallocOrAlloc binds,
 * pairing a mallocCall fact with an allocDispatcher fact.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

class MallocOrAllocOfContext(
  private val assign: ExpressionBuilder,
  private val c: C
) : (C) -> RmlRelationExpression {
        override fun invoke(basicC: C): RmlRelationExpression {
            return assign.run {
                // basicC appears in both terms, so both facts must agree on it; allocDispatcher's
                // middle argument is left open with `some`, and its last is pinned to c.
                GlobalInput.mallocCall(basicC) * GlobalInput.allocDispatcher(basicC, some, c)
            }
        }
}
