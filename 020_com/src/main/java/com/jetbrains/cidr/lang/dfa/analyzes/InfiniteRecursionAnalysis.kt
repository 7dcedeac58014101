/*
 * Specifies a dataflow analysis in a relational DSL that derives the infiniteRecursion output
 * through two intermediate relations over I. The program runs its steps in order, and each step
 * reads the relation that the previous step produced.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.I
import com.intellij.rml.dfa.rml.dsl.Declarations
import com.intellij.rml.dfa.rml.dsl.DfaAnalysisSpecificationBase
import com.intellij.rml.dfa.rml.dsl.Program
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation1
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelationFactory

class InfiniteRecursionAnalysis : DfaAnalysisSpecificationBase() {
    override val input by Declarations(inputBuilder)
    override val output by Declarations(outputBuilder)

    internal val recursion: RmlRelation1<I> = RmlRelationFactory.getInstance().createRelation1("Recursion", I::class)
    internal val terminatingStatement: RmlRelation1<I> = RmlRelationFactory.getInstance().createRelation1("TerminatingStatement", I::class)

    override val temp by Declarations {
        +recursion
        +terminatingStatement
    }

    override val program by Program {
        assign(recursion, programAssignRecursion)

        // TerminatingStatement is computed incrementally from Recursion, so Recursion must already
        // be assigned above; the final assign then reads TerminatingStatement.
        incrementalize(terminatingStatement) { programIncrementalize(recursion)(this) }

        assign(infiniteRecursion, programAssignInfiniteRecursion(terminatingStatement))
    }
}
