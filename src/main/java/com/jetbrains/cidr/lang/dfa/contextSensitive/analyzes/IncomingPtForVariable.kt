/*
 * Builds a relation expression for each V value from s, k and c fixed at construction. An instance
 * can be passed where a (V) -> RmlRelationExpression is expected.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

class IncomingPtForVariable(
    private val builder: ExpressionBuilder,
    private val s: S,
    private val k: K,
    private val c: C
) : (V) -> RmlRelationExpression {
    override fun invoke(v: V): RmlRelationExpression {
        return with(builder) {
            // v reaches both relations, and c reaches only incomingPTAll, whose result is joined
            // to returnVarStmt with `*`.
            GlobalInput.returnVarStmt(s, v, some) * incomingPTAll(s, k, v, c)
        }
    }
}
