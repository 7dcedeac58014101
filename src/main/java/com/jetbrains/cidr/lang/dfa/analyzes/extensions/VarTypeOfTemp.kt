package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.input.InputRelationsGlobal
import com.intellij.rml.dfa.analyzes.input.R
import com.intellij.rml.dfa.analyzes.input.T
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal

// The type t of v has record type r and is a reference or pointer, or v is a global variable.
@Suppress("LightClassUsage")
internal class VarTypeOfTemp(private val assign: ExpressionBuilder, private val v: V, private val r: R) :
    (T) -> RmlRelationExpression {
    override fun invoke(t: T): RmlRelationExpression = assign.run {
        // Record type r is required in every case. A global v only lifts the reference-or-pointer
        // requirement; it still needs record type r.
        varType(v, t) * (
            GlobalInputGlobal.recordType(t, r) *
                (GlobalInputGlobal.referenceType(t) + GlobalInputGlobal.pointerType(t) + InputRelationsGlobal.globalVar(v))
            )
    }
}
