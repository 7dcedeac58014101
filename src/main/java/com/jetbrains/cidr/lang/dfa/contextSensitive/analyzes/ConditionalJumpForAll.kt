/*
 * Builds a universally quantified formula over predecessor statements for a target s, variable v
 * and constant c. ConditionalJumpPrev supplies the body for each predecessor, so the result holds
 * when each predecessor that jumps to s does so through a branch testing v against c.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

// Every jump into s must come from a conditional branch comparing v with c.
internal object ConditionalJumpForAll : Function4<
        @ParameterName(name = "builder") ExpressionBuilder,
        @ParameterName(name = "s") S,
        @ParameterName(name = "v") V,
        @ParameterName(name = "c") C, RmlRelationExpression
        > {
    override operator fun invoke(
        builder: ExpressionBuilder,
        s: S,
        v: V,
        c: C
    ): RmlRelationExpression {
        // A predecessor with no jump to s makes the implication true, so a statement with no
        // incoming jumps satisfies the formula as well.
        return builder.forAll(ConditionalJumpPrev(builder = builder, s = s, v = v, c = c))
    }
}
