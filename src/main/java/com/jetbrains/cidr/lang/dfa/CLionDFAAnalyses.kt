/*
 * Collects, as three fixed lists, the C/C++ additions to the data-flow engine: relations reported
 * as results, analysis specifications, and extensions. Each list is built once, when the object is
 * first used, so every caller shares the same instances. ArrayIndexOutOfBoundsAnalysis and
 * EscapeAnalysis declare, in their output blocks, exactly the first six relations of
 * extraOutputRelations.
 */
package com.jetbrains.cidr.lang.dfa

import com.intellij.rml.dfa.rml.dsl.DfaAnalysisExtension
import com.intellij.rml.dfa.rml.dsl.DfaAnalysisSpecificationBase
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation
import com.jetbrains.cidr.lang.dfa.analyzes.ArrayIndexOutOfBoundsAnalysis
import com.jetbrains.cidr.lang.dfa.analyzes.EscapeAnalysis
import com.jetbrains.cidr.lang.dfa.analyzes.InfiniteRecursionAnalysis
import com.jetbrains.cidr.lang.dfa.analyzes.LoopConditionsAnalysis
import com.jetbrains.cidr.lang.dfa.analyzes.arrayIndexOutOfBounds
import com.jetbrains.cidr.lang.dfa.analyzes.arraySomeIndexOutOfBounds
import com.jetbrains.cidr.lang.dfa.analyzes.escapedObjectLocalReference
import com.jetbrains.cidr.lang.dfa.analyzes.escapedVarLocalReference
import com.jetbrains.cidr.lang.dfa.analyzes.extensions.CppArrayLengthExtension
import com.jetbrains.cidr.lang.dfa.analyzes.extensions.CppCallExtension
import com.jetbrains.cidr.lang.dfa.analyzes.extensions.CppConditionsExtension
import com.jetbrains.cidr.lang.dfa.analyzes.extensions.CppDeletedMemoryExtension
import com.jetbrains.cidr.lang.dfa.analyzes.extensions.CppFieldsExtension
import com.jetbrains.cidr.lang.dfa.analyzes.extensions.CppIntermediateExtension
import com.jetbrains.cidr.lang.dfa.analyzes.extensions.CppNotInitializedFieldExtension
import com.jetbrains.cidr.lang.dfa.analyzes.extensions.CppPreludeExtension
import com.jetbrains.cidr.lang.dfa.analyzes.infiniteRecursion
import com.jetbrains.cidr.lang.dfa.analyzes.invalidatedPointerUsage
import com.jetbrains.cidr.lang.dfa.analyzes.loopConditionNotUpdated
import com.jetbrains.cidr.lang.dfa.analyzes.outOfScopePointerUsage

/**
 * The C/C++ analyses and extensions the data-flow engine runs besides its own, and the relations
 * they report.
 */
object CLionDFAAnalyses {
  /**
   * The first two relations come from the output of ArrayIndexOutOfBoundsAnalysis and the next
   * four from the output of EscapeAnalysis, in the order those analyses declare them.
   */
  val extraOutputRelations: List<RmlRelation> = listOf(
    arrayIndexOutOfBounds,
    arraySomeIndexOutOfBounds,
    invalidatedPointerUsage,
    outOfScopePointerUsage,
    escapedVarLocalReference,
    escapedObjectLocalReference,
    infiniteRecursion,
    loopConditionNotUpdated
  )

  /**
   * ArrayIndexOutOfBoundsAnalysis and EscapeAnalysis each declare input, output and temp relations
   * and the program of rules that fills them.
   */
  val extraAnalyses: List<DfaAnalysisSpecificationBase> = listOf(
    ArrayIndexOutOfBoundsAnalysis(),
    EscapeAnalysis(),
    InfiniteRecursionAnalysis(),
    LoopConditionsAnalysis()
  )

  /**
   * These are created once with the object, and every user of the list receives these same
   * instances.
   */
  val extraExtensions: List<DfaAnalysisExtension> = listOf(
    CppPreludeExtension(),
    CppCallExtension(),
    CppConditionsExtension(),
    CppFieldsExtension(),
    CppArrayLengthExtension(),
    CppDeletedMemoryExtension(),
    CppNotInitializedFieldExtension(),
    CppIntermediateExtension()
  )
}
