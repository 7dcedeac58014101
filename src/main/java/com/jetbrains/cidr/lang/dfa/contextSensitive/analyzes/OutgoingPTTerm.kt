/*
 * Builds a relation term over a V and a C for one fixed heap object, B value, state and location.
 * The term is the GlobalInput constant-equality condition, joined by `*` with the analysis's
 * OutgoingPTAll at that state and location. Instances are passed wherever a (V, C) ->
 * RmlRelationExpression is expected.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.B
import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.O
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

internal class OutgoingPTTerm(
    private val exprBuilder: ExpressionBuilder,
    private val heapObject: O,
    private val boolValue: B,
    private val analysis: MayPointsToAnalysis,
    private val state: S,
    private val location: K
) :
    (V, C) -> RmlRelationExpression {
    override fun invoke(v: V, c: C): RmlRelationExpression {
        return with(exprBuilder) {
            // Each call builds a new expression from the captured values. The `with` block puts
            // exprBuilder in scope so that `*` and the relation call on OutgoingPTAll resolve.
            GlobalInput.equalityToConstCondition(heapObject, boolValue, v, c) *
                    analysis.OutgoingPTAll(state, location, v, c)
        }
    }
}
