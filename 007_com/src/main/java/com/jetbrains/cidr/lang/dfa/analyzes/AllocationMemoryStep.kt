/*
 * Gives the relation for one m. curFunction(m) is multiplied by a three-way plus of a
 * function-result allocation, a placeholder value and a local allocation pair. Two more
 * alternatives that do not use m are then added.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.constLeakStatement
import com.intellij.rml.dfa.analyzes.input.B
import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.InputRelationsPredefined
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

internal class AllocationMemoryStep(private val builder: ExpressionBuilder, private val c: C, private val k: K) :
  Function1<M, RmlRelationExpression> {
  override fun invoke(m: M): RmlRelationExpression = with(builder) {
    // exist binds the free parameters left by the per-instance values m, k and c: T for
    // FunctionResultAllocation, and V and T for LocalAllocationPair.
    val expression = InputRelations.curFunction(m).times(
      exist(FunctionResultAllocation(builder, m, k, c))
        .plus(InputRelationsPredefined.placeholderValue(some, c))
        .plus(exist(LocalAllocationPair(builder, k, c)))
    )
    // These two terms are added after the product, so curFunction(m) does not restrict them.
    expression
      .plus(constLeakStatement(some, c, const<B>(false)))
      .plus(exist(IncomingLeakCheck(builder, c)))
  }
}
