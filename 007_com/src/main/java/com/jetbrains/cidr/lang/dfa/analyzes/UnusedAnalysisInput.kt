/*
 * Hands the builder every input relation that UnusedAnalysisProgram reads: the write, read,
 * declaration and type facts from InputRelations and the GlobalInput objects, the flow relations
 * reached and jump, and functionStatement. Each relation the program invokes appears here exactly
 * once, and no other relation does, so keep this list in step with the relations the program's
 * rules invoke.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.functionStatement
import com.intellij.rml.dfa.analyzes.jump
import com.intellij.rml.dfa.analyzes.reached
import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.InputRelations.assignmentFromConstant
import com.intellij.rml.dfa.analyzes.input.InputRelations.curFunction
import com.intellij.rml.dfa.analyzes.input.InputRelations.declarator
import com.intellij.rml.dfa.analyzes.input.InputRelations.parameter
import com.intellij.rml.dfa.analyzes.input.InputRelations.tempVariable
import com.intellij.rml.dfa.analyzes.input.InputRelations.write
import com.intellij.rml.dfa.rml.dsl.lang.DeclarationBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput.bindingDecl
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput.declRefExpr
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput.getVarReferenceExpression
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput.implicitInitializer
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput.implicitRead
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput.localVar
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput.readRaw
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal.constType
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal.referenceType
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal.virtualMethod
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputPredefined.defaultInitializerConst

/**
 * Implements the function type (DeclarationBuilder) -> Unit, so the object itself can be passed
 * wherever such a builder callback is taken.
 */
object UnusedAnalysisInput : (DeclarationBuilder) -> Unit {
    override fun invoke(builder: DeclarationBuilder) {
        // apply makes the builder the receiver, so each unary plus below resolves against it and
        // passes one relation; the blank lines only group the facts, the flow relations reached
        // and jump, and the statement relations.
        builder.apply {
            +write
            +localVar
            +tempVariable
            +implicitRead
            +implicitInitializer
            +readRaw
            +declRefExpr
            +constType
            +referenceType
            +GlobalInput.templateValueParameter
            +declarator
            +parameter
            +virtualMethod
            +curFunction
            +bindingDecl
            +getVarReferenceExpression
            +assignmentFromConstant
            +defaultInitializerConst

            +reached
            +jump

            +functionStatement
            +InputRelations.uncontrolledVarStmt
        }
    }
}
