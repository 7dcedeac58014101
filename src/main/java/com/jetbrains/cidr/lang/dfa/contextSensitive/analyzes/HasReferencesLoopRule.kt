/*
 * Loop relation for hasReferences: the pair (s, v) holds when some predecessor found through
 * HasReferencesLoopExistRule jumps to s and already references v, which carries references forward
 * along jumps.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

internal object HasReferencesLoopRule : (ExpressionBuilder, S, V) -> RmlRelationExpression {
    override operator fun invoke(builder: ExpressionBuilder, s: S, v: V): RmlRelationExpression = with(builder) {
        exist(HasReferencesLoopExistRule(builder, s, v))
    }
}
