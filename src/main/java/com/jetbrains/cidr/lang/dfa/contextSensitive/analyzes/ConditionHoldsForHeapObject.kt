/*
 * Builds a relation expression for each pair of O and B values, with analysis, s, k and c fixed at
 * construction. invoke joins three relations with `*`, so one instance can be passed wherever a
 * (O, B) -> RmlRelationExpression is expected.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.B
import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.O
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

class ConditionHoldsForHeapObject(
    private val builder: ExpressionBuilder,
    private val analysis: MayPointsToAnalysis,
    private val s: S,
    private val k: K,
    private val c: C
) : (O, B) -> RmlRelationExpression {
    override fun invoke(o2: O, b: B): RmlRelationExpression {
        return with(builder) {
            // b ties ConditionHoldsCumulative to boolToInt, and c enters only through boolToInt.
            GlobalInput.returnConditionStmt(some, o2) * analysis.ConditionHoldsCumulative(s, k, o2, b) *
                GlobalInput.boolToInt(b, c)
        }
    }
}
