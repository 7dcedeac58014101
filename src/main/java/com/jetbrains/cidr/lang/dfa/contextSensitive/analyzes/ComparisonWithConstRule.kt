/*
 * Builds the relation for comparing v with an integer constant c under p, using heap, bool,
 * analysis, state and location fixed at construction. The relation requires the GlobalInput
 * comparison condition and that c is an integer constant. It then needs one context ct from
 * OutgoingPTAll for v that either is an integer constant satisfying compare(ct, c, p) or is a
 * MallocCallWithDispatcher context.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.B
import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.O
import com.jetbrains.sourceglider.contextSensitive.input.P
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

/**
 * The builder and all operands are captured once, so each invoke varies only v, c and p.
 */
class ComparisonWithConstRule(
    private val assign: ExpressionBuilder,
    private val heap: O,
    private val bool: B,
    private val analysis: MayPointsToAnalysis,
    private val state: S,
    private val location: K
) : Function3<V, C, P, RmlRelationExpression> {
    /**
     * The malloc branch applies only when v is not an unsigned int variable. For example, if v's
     * only outgoing context is a malloc call and v is unsigned, no ct qualifies and the expression
     * is empty.
     */
    override operator fun invoke(
        v: V,
        c: C,
        p: P
    ): RmlRelationExpression =
        with(assign) {
            // Comparison of v with the integer constant c at p:
            // some context ct that v points to must satisfy the comparison
            GlobalInput.comparisonWithConstCondition(heap, bool, v, c, p) *
                    GlobalInput.integerConstant(c) *
                    exist { ct: C ->
                        analysis.OutgoingPTAll(state, location, v, ct) *
                                (
                                        // For constants the comparison must hold
                                        ((compare(ct, c, p) * GlobalInput.integerConstant(ct)) +
                                                // For malloc calls also unequal, but not for unsigned int variables
                                                (analysis.MallocCallWithDispatcher(ct) *
                                                        !GlobalInput.unsignedIntTypeVariable(v))
                                                )
                                        )
                    }
        }
}
