/*
 * Builds the escape analysis as an ordered list of assign, incrementalize, unite and subtract
 * statements over the relations owned by the escapeAnalysis instance. Each statement gets its own
 * expression object, and most of those objects are given the same escapeAnalysis so that they can
 * read its relations. Order matters because a statement's expression reads relations set by
 * earlier statements.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation
import com.intellij.rml.dfa.rml.dsl.lang.StatementBlockBuilder

/**
 * Statements of the escape analysis program.
 */
internal class EscapeAnalysisProgram(
  val escapeAnalysis: EscapeAnalysis
) : Function1<StatementBlockBuilder, Unit> {
  override fun invoke(builder: StatementBlockBuilder) {
    with(builder) {
      assign(escapeAnalysis.ReferencableType, ReferencableTypeAssign)
      incrementalize(arrayOf<RmlRelation>(escapeAnalysis.OutOfScope), OutOfScopeIncremental(escapeAnalysis))
      assign(escapeAnalysis.LocalReferenceHolder, LocalReferenceHolderAssign)
      incrementalize(arrayOf<RmlRelation>(escapeAnalysis.OwnerInvalidated), OwnerInvalidatedIncremental(escapeAnalysis))
      assign(invalidatedPointerUsage, InvalidatedPointerUsageAssign(escapeAnalysis))
      assign(outOfScopePointerUsage, OutOfScopePointerUsageAssign(escapeAnalysis))
      assign(escapeAnalysis.LocalRefToTempObj, LocalRefToTempObjAssign)
      incrementalize(arrayOf<RmlRelation>(escapeAnalysis.LocalReferenceContainer), LocalReferenceContainerIncremental(escapeAnalysis))
      // EscapedConstantAssign reads ReferencableType through FunctionReturnTypeExists and
      // LocalRefToTempObj through ReturnConstExists, so it must stay after both of those
      // assignments.
      assign(escapeAnalysis.EscapedConstant, EscapedConstantAssign(escapeAnalysis))
      // These two unions add tuples to the EscapedConstant value that was just assigned.
      unite(escapeAnalysis.EscapedConstant, EscapedConstantUnionOne(escapeAnalysis))
      unite(escapeAnalysis.EscapedConstant, EscapedConstantUnionTwo(escapeAnalysis))
      assign(escapeAnalysis.EscapedLocalReference, EscapedLocalReferenceAssign(escapeAnalysis))
      // The subtraction removes tuples from the freshly assigned EscapedLocalReference before the
      // two escaped-reference relations below are assigned.
      subtract(escapeAnalysis.EscapedLocalReference, EscapedLocalReferenceSubtract)
      assign(escapedVarLocalReference, EscapedVarLocalReferenceAssign(escapeAnalysis))
      assign(escapedObjectLocalReference, EscapedObjectLocalReferenceAssign(escapeAnalysis))
    }
  }
}
