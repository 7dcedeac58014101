/*
 * Marks Doxygen comment-data elements as the roots that the Grazie grammar checker examines and
 * puts all of them in the documentation text domain. Every other override passes its arguments
 * straight to the interface's default implementation. As a result, element behavior, ignored rule
 * groups and typo categories, character replacement, hidden ranges and typo acceptance all stay as
 * the interface defines them.
 */
package com.jetbrains.cidr.doxygen.grazie

import com.intellij.grazie.grammar.Typo
import com.intellij.grazie.grammar.strategy.GrammarCheckingStrategy
import com.intellij.grazie.grammar.strategy.impl.ReplaceCharRule
import com.intellij.grazie.grammar.strategy.impl.RuleGroup
import com.intellij.psi.PsiElement
import com.intellij.psi.util.elementType
import com.jetbrains.cidr.doxygen.psi.DxTypes

import java.util.LinkedHashSet

import kotlin.ranges.IntRange

import org.jetbrains.annotations.ApiStatus

class DxGrammarCheckingStrategy : GrammarCheckingStrategy {
  /**
   * The test uses the element type alone, so any element of type DOC_COMMENT_DATA is a root,
   * whatever its parent or content.
   */
  override fun isMyContextRoot(element: PsiElement): Boolean = element.elementType == DxTypes.DOC_COMMENT_DATA

  /**
   * The root argument is never read, so every root accepted by isMyContextRoot is checked under
   * the DOCS domain.
   */
  override fun getContextRootTextDomain(root: PsiElement): GrammarCheckingStrategy.TextDomain = GrammarCheckingStrategy.TextDomain.DOCS

  override fun getElementBehavior(root: PsiElement, child: PsiElement): GrammarCheckingStrategy.ElementBehavior {
    return super.getElementBehavior(root, child)
  }

  override fun getIgnoredRuleGroup(root: PsiElement, child: PsiElement): RuleGroup? {
    return super.getIgnoredRuleGroup(root, child)
  }

  @Deprecated(
    message = "Use getIgnoredRuleGroup() or getContextRootDomain()"
  )
  @ApiStatus.ScheduledForRemoval(inVersion = "2020.2")
  override fun getIgnoredTypoCategories(root: PsiElement, child: PsiElement): Set<Typo.Category>? {
    return super.getIgnoredTypoCategories(root, child)
  }

  @Deprecated(
    message = "Use getStealthyRanges() if you don't need some chars"
  )
  @ApiStatus.ScheduledForRemoval(inVersion = "2020.2")
  override fun getReplaceCharRules(root: PsiElement): List<ReplaceCharRule> {
    return super.getReplaceCharRules(root)
  }

  override fun getStealthyRanges(root: PsiElement, text: CharSequence): LinkedHashSet<IntRange> {
    return super.getStealthyRanges(root, text)
  }

  @ApiStatus.ScheduledForRemoval(inVersion = "2021.1")
  @Deprecated(
    message = "Use isTypoAccepted(PsiElement, List<PsiElement>, IntRange, IntRange)"
  )
  override fun isTypoAccepted(root: PsiElement, typoRange: IntRange, ruleRange: IntRange): Boolean {
    return super.isTypoAccepted(root, typoRange, ruleRange)
  }
}
