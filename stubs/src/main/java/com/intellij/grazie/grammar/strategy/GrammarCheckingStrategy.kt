// Stand-in for the host grammar checker's GrammarCheckingStrategy: which PSI elements are checked and how.
package com.intellij.grazie.grammar.strategy

import com.intellij.grazie.grammar.Typo
import com.intellij.grazie.grammar.strategy.impl.ReplaceCharRule
import com.intellij.grazie.grammar.strategy.impl.RuleGroup
import com.intellij.psi.PsiElement

interface GrammarCheckingStrategy {
  enum class TextDomain { NON_TEXT, LITERALS, COMMENTS, DOCS, PLAIN_TEXT }

  enum class ElementBehavior { TEXT, STEALTH, ABSORB }

  fun isMyContextRoot(element: PsiElement): Boolean

  fun getContextRootTextDomain(root: PsiElement): TextDomain = TextDomain.PLAIN_TEXT

  fun getElementBehavior(root: PsiElement, child: PsiElement): ElementBehavior = ElementBehavior.TEXT

  fun getIgnoredRuleGroup(root: PsiElement, child: PsiElement): RuleGroup? = null

  fun getIgnoredTypoCategories(root: PsiElement, child: PsiElement): Set<Typo.Category>? = null

  fun getReplaceCharRules(root: PsiElement): List<ReplaceCharRule> = emptyList()

  fun getStealthyRanges(root: PsiElement, text: CharSequence): LinkedHashSet<IntRange> = LinkedHashSet()

  fun isTypoAccepted(root: PsiElement, typoRange: IntRange, ruleRange: IntRange): Boolean = true

  fun getRootsChain(root: PsiElement): List<PsiElement> = listOf(root)
}
