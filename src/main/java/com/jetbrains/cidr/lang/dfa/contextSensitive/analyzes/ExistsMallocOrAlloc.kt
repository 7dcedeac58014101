/*
 * Builds a relation that holds when some C value satisfies MallocOrAllocOfContext for the given c;
 * `run` brings the builder's `exist` into scope, and `exist` binds that function's single C
 * argument.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

object ExistsMallocOrAlloc: (ExpressionBuilder, C) -> RmlRelationExpression {
 override fun invoke(assign: ExpressionBuilder, c: C): RmlRelationExpression {
        return assign.run {
            exist(MallocOrAllocOfContext(assign, c))
        }
 }
}
