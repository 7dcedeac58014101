/*
 * A stateless object, so one instance can serve every builder and c.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.rml.DfaConstants
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

// c <= +inf
internal object ArrayIndexOutOfBoundsLessEqualExpression : (ExpressionBuilder, C) -> RmlRelationExpression {
    override fun invoke(builder: ExpressionBuilder, c: C): RmlRelationExpression = with(builder) {
        // const<C> lifts DfaConstants.positiveInf into a C term, so lessEqu compares two builder
        // terms.
        c.lessEqu(const<C>(DfaConstants.positiveInf))
    }
}
