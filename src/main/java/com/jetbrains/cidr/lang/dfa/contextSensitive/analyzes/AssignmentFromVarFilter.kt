/*
 * A (V) -> RmlRelationExpression function handed to exist: for each candidate v1 it joins, with
 * the builder's *, the assignmentFromVar relation on s, v and v1 and incomingPTAll taken at v1.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder
import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput

class AssignmentFromVarFilter(
    private val builder: ExpressionBuilder,
    private val s: S,
    private val v: V,
    private val k: K,
    private val c: C
) : (V) -> RmlRelationExpression {
    override fun invoke(v1: V): RmlRelationExpression {
        // This invoke is not lexically inside the creator's with block, so the stored builder
        // supplies the receiver for *. v1 replaces v in incomingPTAll, so the second factor is
        // read at the candidate and not at the fixed v.
        return with(builder) { GlobalInput.assignmentFromVar(s, v, v1) * incomingPTAll(s, k, v1, c) }
    }

}
