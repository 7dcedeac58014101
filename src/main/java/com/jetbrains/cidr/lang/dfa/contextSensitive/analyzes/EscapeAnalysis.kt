package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.cidr.lang.dfa.contextSensitive.Declarations
import com.jetbrains.cidr.lang.dfa.contextSensitive.DfaAnalysisSpecification
import com.jetbrains.cidr.lang.dfa.contextSensitive.Program
import com.jetbrains.sourceglider.contextSensitive.input.B
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.RmlRelation4

/**
 * Escape analysis: which local objects a variable may refer to at a statement (IncomingEscape),
 * carried along the jumps while the variable is not reassigned (CumulativeEscape). It reads
 * [InputRelations] and declares [OutputRelations].
 */
class EscapeAnalysis : DfaAnalysisSpecification() {
  override val input by Declarations(InputRelations)

  override val output by Declarations(OutputRelations)

  internal val IncomingEscape = RmlRelation4<S, V, V, B>("IncomingEscape")
  internal val CumulativeEscape = RmlRelation4<S, V, V, B>("CumulativeEscape")

  override val temp by Declarations {
    +IncomingEscape
    +CumulativeEscape
  }

  override val program by Program {
    incrementalize(IncomingEscape, CumulativeEscape) {
      unite(IncomingEscape, UniteArrayDeclarator)
      unite(IncomingEscape, UniteReachedAssignment)
      unite(IncomingEscape, ExistsIncomingEscape(this@EscapeAnalysis))
      unite(IncomingEscape, ReachedCumulativeEscape(this@EscapeAnalysis))
      unite(CumulativeEscape, UniteIncomingEscape(this@EscapeAnalysis))
    }
  }
}
