/*
 * Builds the starting relation for GlobalStmtWithJumps, in which a statement s is included exactly
 * when it is in the input relation GlobalInput.globalStmt.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

internal object GlobalStmtInitRule : (ExpressionBuilder, S) -> RmlRelationExpression {
    override operator fun invoke(builder: ExpressionBuilder, s: S): RmlRelationExpression = with(builder) {
        // Inside with(builder), this invoke resolves to the builder's relation application and not
        // to this object's own invoke, whose first parameter is an ExpressionBuilder.
        invoke(GlobalInput.globalStmt, s)
    }
}
