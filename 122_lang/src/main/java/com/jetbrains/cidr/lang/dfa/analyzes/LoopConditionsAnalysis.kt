/*
 * Specifies a data-flow analysis as three lists of relation declarations: the relations it reads,
 * the intermediate relations it computes, and the single relation it reports. Each list is built
 * through the Declarations delegate, with every relation added by unary plus, and the base class
 * takes the lists from these overridden properties.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.conditionHolds
import com.intellij.rml.dfa.analyzes.extensions.contextFilter
import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.reached
import com.intellij.rml.dfa.analyzes.uncontrolledVar
import com.intellij.rml.dfa.analyzes.unresolvedCall
import com.intellij.rml.dfa.rml.dsl.Declarations
import com.intellij.rml.dfa.rml.dsl.DfaAnalysisSpecificationBase
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationDeclaration
import com.jetbrains.cidr.lang.dfa.analyzes.extensions.unsafeType
import com.jetbrains.cidr.lang.dfa.analyzes.extensions.varType
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal

class LoopConditionsAnalysis : DfaAnalysisSpecificationBase() {
    /**
     * Inputs mix control-flow and context relations, loop facts, local variable and type facts
     * from the shared global input, and call relations that include unresolved calls.
     */
    override val input: List<RmlRelationDeclaration> by Declarations {
        +GlobalInput.nodeJump
        +GlobalInput.contextInfo
        +InputRelations.write
        +GlobalInput.loopConditionVar
        +GlobalInput.loopConditionEntryNode
        +GlobalInput.loopNode
        +GlobalInput.loopWithPostCondition
        +GlobalInput.localVar
        +varType
        +unsafeType
        +uncontrolledVar
        +reached
        +conditionHolds
        +contextFilter
        +InputRelations.curFunction
        +GlobalInputGlobal.referenceType
        +GlobalInputGlobal.recordType
        +GlobalInputGlobal.arrayType
        +GlobalInputGlobal.pointerType
        +InputRelations.callExpression
        +unresolvedCall
    }

    /**
     * Four intermediate relations that are computed within the analysis and kept apart from its
     * result.
     */
    override val temp: List<RmlRelationDeclaration> by Declarations {
        +UnreachableNode
        +LoopExit
        +LoopConditionUpdated
        +LoopWithExtraExit
    }

    /**
     * loopConditionNotUpdated is the only relation this analysis reports.
     */
    override val output: List<RmlRelationDeclaration> by Declarations {
        +loopConditionNotUpdated
    }
}
