/*
 * Builds the escape analysis's rules by emitting statements into a StatementBlockBuilder, each
 * defining one relation owned by the given EscapeAnalysis or one of the output relations. The
 * relations are defined by assignments, incremental definitions, unions and a subtraction. They
 * are emitted in a fixed order, and later rules name relations that earlier ones define. For
 * example, invalidatedPointerUsage reads LocalReferenceHolder and OwnerInvalidated, and
 * EscapedLocalReference reads LocalReferenceContainer and EscapedConstant.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.B
import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.analyzes.jump
import com.intellij.rml.dfa.analyzes.reached
import com.intellij.rml.dfa.rml.dsl.lang.Any
import com.intellij.rml.dfa.rml.dsl.lang.StatementBlockBuilder

class EscapeAnalysisProgram(private val escapeAnalysis: EscapeAnalysis) : (StatementBlockBuilder) -> Unit {

    override fun invoke(statementBlockBuilder: StatementBlockBuilder): Unit = with(statementBlockBuilder) {
        assign(escapeAnalysis.ReferencableType, ReferencableTypeAssign)
        incrementalize(escapeAnalysis.OutOfScope, OutOfScopeIncremental(escapeAnalysis))

        assign(escapeAnalysis.LocalReferenceHolder, LocalReferenceHolderAssign)
        incrementalize(escapeAnalysis.OwnerInvalidated, OwnerInvalidatedIncremental(escapeAnalysis))

        // (o, v) holds when, at some s2, o is read from v and v2 holds v with flag true. s1 must
        // also jump to s2, and v2 must be in OwnerInvalidated at s1, where its middle position is
        // left as some.
        assign(invalidatedPointerUsage) { o: O, v: V ->
            exist { s1: S, s2: S, v2: V ->
                InputRelations.read(s2, v, o) *
                        escapeAnalysis.LocalReferenceHolder(s2, v, v2, const<B>(true)) *
                        jump(s1, s2) *
                        escapeAnalysis.OwnerInvalidated(s1, some, v2)
            }
        }

        assign(outOfScopePointerUsage) { o: O, v: V ->
            exist(OutOfScopeExists(this, v, o, escapeAnalysis))
        }

        assign(escapeAnalysis.LocalRefToTempObj, LocalRefToTempObjAssign)
        incrementalize(escapeAnalysis.LocalReferenceContainer, LocalReferenceContainerIncremental(escapeAnalysis))
        assign(escapeAnalysis.EscapedConstant, EscapedConstantAssign(escapeAnalysis))
        // EscapedConstant gets two more unions on top of its assignment, so it collects the rows
        // of all three definitions.
        unite(escapeAnalysis.EscapedConstant, EscapedConstantUnite2(escapeAnalysis))
        unite(escapeAnalysis.EscapedConstant, EscapedConstantUnite3(escapeAnalysis))
        // Joins on k and c1: the statement must be reached in context k, c1 must contain c2 there,
        // and o must escape through c1.
        assign(escapeAnalysis.EscapedLocalReference) { o: O, c2: C ->
            exist { s: S, k: K, c1: C ->
                reached(s, k) *
                        escapeAnalysis.LocalReferenceContainer(s, k, c1, c2) *
                        escapeAnalysis.EscapedConstant(s, k, o, c1)
            }
        }
        // Removes every (o, c) whose o already has an out-of-scope pointer usage with any
        // variable. Any(c) widens that one-column set to the two columns of EscapedLocalReference.
        subtract(escapeAnalysis.EscapedLocalReference) { o: O, c: C ->
            outOfScopePointerUsage(o, some) * Any(c)
        }

        assign(escapedVarLocalReference) { o: O, v: V ->
            exist(EscapedVarExists(this, escapeAnalysis, o, v))
        }

        assign(escapedObjectLocalReference, EscapedObjectLocalReferenceAssign(escapeAnalysis))
    }
}
