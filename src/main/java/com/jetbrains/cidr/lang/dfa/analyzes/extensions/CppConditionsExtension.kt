package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.MayPointsToAnalysis
import com.intellij.rml.dfa.analyzes.MayPointsToExtensionApi
import com.intellij.rml.dfa.analyzes.input.B
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.rml.dsl.Declarations
import com.intellij.rml.dfa.rml.dsl.DfaAnalysisExtension
import com.intellij.rml.dfa.rml.dsl.Program
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationDeclaration
import com.intellij.rml.dfa.rml.dsl.ast.RmlStatementBlock
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation1
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation4
import kotlin.reflect.KClass

/**
 * Conditions of the points-to analysis that its own rules do not decide: a comparison of two
 * variables that point to the same string literal holds.
 */
class CppConditionsExtension : MayPointsToExtensionApi(), DfaAnalysisExtension {
  override val baseAnalysis: KClass<MayPointsToAnalysis> = MayPointsToAnalysis::class

  /** Contexts that take a branch only an unsigned local below zero could take (filled by SubsetConditionsBlock). */
  internal val UnsignedIntFilter: RmlRelation1<K> = RmlRelation1("UnsignedIntFilter")

  /** Conditions o at s, in context k, that compare two variables pointing to one string literal. */
  internal val ComparisonWithStrings: RmlRelation4<S, K, O, B> = RmlRelation4("ComparisonWithStrings")

  override val input: List<RmlRelationDeclaration> by Declarations(InputDeclarationBlock)

  /** The temporaries of the base analysis, which [TempDeclarationBlock] keeps beside this extension's own. */
  internal val baseTemp: List<RmlRelationDeclaration> get() = super.temp

  override val temp: List<RmlRelationDeclaration> by Declarations(TempDeclarationBlock(this))

  /** Runs once the points-to facts the comparison reads are known. */
  override val finish: RmlStatementBlock by Program(ConditionHoldsAssignBlock(this))
}
