package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.jetbrains.cidr.lang.dfa.attributes.OCDFAConstants

/**
 * A comparison relation that is satisfied when c is the local reference attached to the temp_obj object.
 */
internal object TempObjLocalRefComparison : (ExpressionBuilder, C) -> RmlRelationExpression {
  override fun invoke(assign: ExpressionBuilder, c: C): RmlRelationExpression = with(assign) {
    // Only the single constant localRefToTempObj satisfies this; every other value of c is
    // rejected.
    c equals const<C>(OCDFAConstants.localRefToTempObj)
  }
}
