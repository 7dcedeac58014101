package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.cumulativeReached
import com.intellij.rml.dfa.analyzes.extensions.FieldsExtension
import com.intellij.rml.dfa.analyzes.extensions.FieldsExtensionApi
import com.intellij.rml.dfa.analyzes.extensions.incomingHeapPT
import com.intellij.rml.dfa.analyzes.extensions.outgoingHeapPT
import com.intellij.rml.dfa.analyzes.input.F
import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.InputRelationsPredefined
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.rml.dsl.Declarations
import com.intellij.rml.dfa.rml.dsl.DfaAnalysisExtension
import com.intellij.rml.dfa.rml.dsl.Program
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputPredefined

/**
 * Makes array lengths visible to FieldsExtension as values of the array length field, and carries
 * known lengths across functions through the arrayLength summary.
 */
class CppArrayLengthExtension : FieldsExtensionApi(), DfaAnalysisExtension {
  /**
   * The outgoingHeapPT and incomingHeapPT relations that the programs below extend and read come
   * from FieldsExtension, so it must run as the base.
   */
  override val baseAnalysis = FieldsExtension::class

  /**
   * Only constant-length new-array expressions seed lengths, so runtime-sized arrays get no length
   * fact.
   */
  override val input by Declarations {
    +InputRelations.newArrayConstLengthExpr
  }

  /**
   * Written by finish and read back at start statements, so lengths also flow into other
   * functions.
   */
  override val summary by Declarations {
    +arrayLength
  }

  // Heap points-to facts for the array length field of reached allocations
  override val customHeapPTUpdate by Program { unite(outgoingHeapPT) { s, k, alloc, f, size ->
    (InputRelations.newArrayConstLengthExpr(s, alloc, size) + exist { m: M -> InputRelations.startStmt(m, s) * arrayLength(m, alloc, size) }) * cumulativeReached(s, k) * GlobalInputPredefined.arrayLengthField(f)
  } }

  // Array lengths known in the current function, placeholders only at its start statement
  override val finish by Program { assign(arrayLength) { m, alloc, size ->
    InputRelations.curFunction(m) * exist { s: S, f: F -> incomingHeapPT(s, some, alloc, f, size) * GlobalInputPredefined.arrayLengthField(f) * (InputRelationsPredefined.placeholderValue(some, alloc) implies InputRelations.startStmt(m, s)) }
  } }
}
