/*
 * Adapts the callPT relation into a function of builder, o and c; invoking it just applies the
 * builder to callPT with those two arguments.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.O
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

class CallPointsTo : (ExpressionBuilder, O, C) -> RmlRelationExpression {

  override fun invoke(unite: ExpressionBuilder, o: O, c: C): RmlRelationExpression {
    return unite(callPT, o, c)
  }
}
