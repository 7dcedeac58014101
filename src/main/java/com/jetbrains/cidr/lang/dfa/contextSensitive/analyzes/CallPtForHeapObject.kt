/*
 * Builds one relation expression per O value. The constructor fixes s, analysis and c, and each
 * invoke call combines returnCallStmt with CumulativeCallPT for its argument.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.O
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

class CallPtForHeapObject(
    private val builder: ExpressionBuilder,
    private val s: S,
    private val analysis: MayPointsToAnalysis,
    private val c: C
) : (O) -> RmlRelationExpression {
    override fun invoke(o2: O): RmlRelationExpression {
        return with(builder) {
            // with(builder) makes the builder the receiver, which brings the `*` operator used
            // here into scope.
            GlobalInput.returnCallStmt(s, o2) * analysis.CumulativeCallPT(o2, c)
        }
    }
}
