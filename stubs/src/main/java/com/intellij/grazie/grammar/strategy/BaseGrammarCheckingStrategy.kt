// Stand-in for the host grammar checker's BaseGrammarCheckingStrategy: a strategy that absorbs or hides elements by a predicate.
package com.intellij.grazie.grammar.strategy

import com.intellij.psi.PsiElement

interface BaseGrammarCheckingStrategy : GrammarCheckingStrategy {
  fun isAbsorb(element: PsiElement): Boolean = false

  fun isStealth(element: PsiElement): Boolean = false

  override fun getElementBehavior(root: PsiElement, child: PsiElement): GrammarCheckingStrategy.ElementBehavior = when {
    isAbsorb(child) -> GrammarCheckingStrategy.ElementBehavior.ABSORB
    isStealth(child) -> GrammarCheckingStrategy.ElementBehavior.STEALTH
    else -> GrammarCheckingStrategy.ElementBehavior.TEXT
  }
}
