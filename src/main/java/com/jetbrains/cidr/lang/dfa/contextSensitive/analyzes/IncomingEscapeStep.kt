/*
 * For a candidate v3, conjoins an assignmentFromVar fact linking v1 and v3 at s with
 * IncomingEscape for v3 at that same s. Once exist binds v3, an IncomingEscape fact about v3
 * yields one about v1 with the same v2 and g.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.B
import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

/**
 * Body of the existential in [ExistsIncomingEscape]:
 * assignmentFromVar(s, v1, v3) ∧ IncomingEscape(s, v3, v2, g).
 */
class IncomingEscapeStep(
    private val expressionBuilder: ExpressionBuilder,
    private val s: S,
    private val v1: V,
    private val escapeAnalysis: EscapeAnalysis,
    private val v2: V,
    private val g: B
) : (V) -> RmlRelationExpression {
    override fun invoke(v3: V): RmlRelationExpression = with(expressionBuilder) {
        // Both conjuncts share s, so the link through v3 must hold within one statement. v2 and g
        // pass through unchanged.
        GlobalInput.assignmentFromVar(s, v1, v3) * escapeAnalysis.IncomingEscape(s, v3, v2, g)
    }

}
