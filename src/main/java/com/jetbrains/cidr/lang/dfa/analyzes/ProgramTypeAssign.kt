/*
 * Builds the union of pointerType, referenceType and recordType on t, joining the alternatives
 * with +. Unlike the other Program* classes, it receives the builder through invoke instead of the
 * constructor, so one object serves every builder.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.T
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal

/**
 * Types that are pointers, references or records.
 */
internal object ProgramTypeAssign : (ExpressionBuilder, T) -> RmlRelationExpression {
    override fun invoke(assign: ExpressionBuilder, t: T): RmlRelationExpression =
            with(assign) { ((GlobalInputGlobal.pointerType(t)) + (
                    GlobalInputGlobal.referenceType(t))) + (
                    GlobalInputGlobal.recordType(t, some)) }
}
