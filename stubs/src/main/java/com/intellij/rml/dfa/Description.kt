// Stand-in for the host platform's RML data-flow engine: the description of a language's analyses the engine runs.
package com.intellij.rml.dfa

import com.intellij.rml.dfa.rml.dsl.DfaAnalysisExtension
import com.intellij.rml.dfa.rml.dsl.DfaAnalysisSpecificationBase
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation

/** What the engine needs to run the analyses of one language. */
interface RMLAnalysisDescription {
  val inputRelations: List<RmlRelation>
  val outputRelations: List<RmlRelation>
  val analyses: List<DfaAnalysisSpecificationBase>
  val extensions: List<DfaAnalysisExtension>
}

/** A description whose analyses run over the whole program (global, per-function, predefined and script relations). */
class InterproceduralAnalysisDescription(
  val globalRelations: List<RmlRelation>,
  val functionRelations: List<RmlRelation>,
  val predefinedRelations: List<RmlRelation>,
  val scriptRelations: List<RmlRelation>,
  override val outputRelations: List<RmlRelation>,
  override val analyses: List<DfaAnalysisSpecificationBase>,
  override val extensions: List<DfaAnalysisExtension>
) : RMLAnalysisDescription {
  override val inputRelations: List<RmlRelation>
    get() = globalRelations + functionRelations + predefinedRelations + scriptRelations
}
