/*
 * Declares an analysis that reads call, control-flow and function-context relations and reports
 * infiniteRecursion. Its program fills two private unary relations over nodes, Recursion and
 * TerminatingStatement, and then assigns the output, in that written order.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.I
import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.recursiveCall
import com.intellij.rml.dfa.analyzes.unresolvedCall
import com.intellij.rml.dfa.rml.dsl.Declarations
import com.intellij.rml.dfa.rml.dsl.DfaAnalysisSpecificationBase
import com.intellij.rml.dfa.rml.dsl.Program
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationDeclaration
import com.intellij.rml.dfa.rml.dsl.ast.RmlStatementBlock
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation1
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal

class InfiniteRecursionAnalysis : DfaAnalysisSpecificationBase() {
    override val input: List<RmlRelationDeclaration> by Declarations {
        +GlobalInput.statementRange
        +InputRelations.callExpression
        +GlobalInput.contextInfo
        +GlobalInput.exitNode
        +GlobalInput.nodeJump
        +GlobalInput.startNode
        +InputRelations.curFunction
        +recursiveCall
        +unresolvedCall
        +GlobalInputGlobal.destructor
    }

    /**
     * Each string name matches its property name, and both relations are listed as temps below.
     */
    private val Recursion = RmlRelation1<I>("Recursion")
    private val TerminatingStatement = RmlRelation1<I>("TerminatingStatement")

    override val output: List<RmlRelationDeclaration> by Declarations {
        +infiniteRecursion
    }

    override val temp: List<RmlRelationDeclaration> by Declarations {
        +Recursion
        +TerminatingStatement
    }

    override val program: RmlStatementBlock by Program {
        assign(Recursion, recursionStep)
        // TerminatingStatement is built incrementally rather than by a single assign, with
        // terminatingStatementIncrement supplying the step on this program builder.
        incrementalize(TerminatingStatement) {
            terminatingStatementIncrement(this)
        }
        // The output is assigned last, after both temporary relations have been set.
        assign(infiniteRecursion, infiniteRecursionAssignment)
    }
}
