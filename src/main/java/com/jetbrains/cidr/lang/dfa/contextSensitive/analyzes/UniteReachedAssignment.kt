/*
 * Builds the rule body for a reached statement that assigns from a local reference. It takes v1,
 * v2 and g from assignmentFromLocalReference and drops rows where v2 has reference type.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.B
import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

/**
 * reached(s, _) ∧ assignmentFromLocalReference(s, v1, v2, _, g) ∧ ¬referenceTypeVariable(v2).
 */
object UniteReachedAssignment : (ExpressionBuilder, S, V, V, B) -> RmlRelationExpression {
    override fun invoke(
        unite: ExpressionBuilder,
        s: S,
        v1: V,
        v2: V,
        g: B
    ): RmlRelationExpression = with(unite) {
                // Each some leaves one column unconstrained: the second column of reached and the
                // fourth of assignmentFromLocalReference. Unlike UniteArrayDeclarator, g comes
                // from the input relation rather than a constant.
                reached(s, some) * GlobalInput.assignmentFromLocalReference(s, v1, v2, some, g) *
                !GlobalInput.referenceTypeVariable(v2)
    }

}
