package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.extensions.outgoingHeapPT
import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.F
import com.intellij.rml.dfa.analyzes.input.InputRelationsPredefined
import com.intellij.rml.dfa.rml.unknownConst
import com.intellij.rml.dfa.rml.dsl.lang.Any
import com.intellij.rml.dfa.rml.dsl.lang.IncrementalizeBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput

/**
 * The incremental maintenance rule for the EscapeAnalysis.LocalReferenceContainer relation
 */
internal class EscapeAnalysisIncrementalRule(private val escapeAnalysis: EscapeAnalysis) : (IncrementalizeBuilder) -> Unit {
  override fun invoke(incrementalize: IncrementalizeBuilder) {
    with (escapeAnalysis) {
      incrementalize.run {
        // LocalReferenceContainer(s, k, c1, c2) :-
        //   localReference(c1, some) * c1 = c2 * Any(s, k)
        init {
          // Seed: each local reference contains itself at every (s, k) pair, which is the base
          // case the loop extends.
          assign(LocalReferenceContainer) { s, k, c1, c2 ->
            GlobalInput.localReference(c1, some) * (c1 equals c2) * Any(s, k)
          }
        }

        // LocalReferenceContainer(s, k, c1, c2) +:-
        //   some c3 . (some f . outgoingHeapPT(s, k, c1, f, c3) * !unknownField(f))
        //     * !(some f . outgoingHeapPT(s, k, c1, f, UNKNOWN) * !unknownField(f))
        //     * LocalReferenceContainer(s, k, c3, c2)
        loop {
          // Each pass adds c1 to whatever c3 belongs to through a known field. If any known field
          // of c1 points to UNKNOWN, c1 gains nothing from this step.
          assign(LocalReferenceContainer) { s, k, c1, c2 ->
            exist { c3: C ->
              (exist { f: F -> outgoingHeapPT(s, k, c1, f, c3) * !InputRelationsPredefined.unknownField(f) }
                * !exist { f: F -> outgoingHeapPT(s, k, c1, f, unknownConst) * !InputRelationsPredefined.unknownField(f) }
                ) * LocalReferenceContainer(s, k, c3, c2)
            }
          }
        }
      }
    }
  }
}
