/*
 * Checks how OCGrammarCheckingStrategy classifies roots for grammar checking, using proxies whose
 * methods all return null, so that only each element's interface type matters.
 */
package com.jetbrains.cidr.lang.grazie

import com.intellij.grazie.grammar.strategy.GrammarCheckingStrategy.TextDomain
import com.intellij.grazie.grammar.strategy.impl.RuleGroup
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiDocCommentBase
import com.intellij.psi.PsiElement
import com.jetbrains.cidr.lang.psi.OCPragma
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.lang.reflect.Proxy

class OCGrammarCheckingStrategyTest {
  /**
   * The handler answers null to every call, equals and hashCode included, so the strategy must
   * decide from the interface type alone.
   */
  private inline fun <reified T : PsiElement> psi(): T =
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, _, _ -> null } as T

  private val strategy = OCGrammarCheckingStrategy()

  @Test
  fun rootsAndTheirDomains() {
    val doc = psi<PsiDocCommentBase>()
    val comment = psi<PsiComment>()
    val pragma = psi<OCPragma>()
    val other = psi<PsiElement>()
    // PsiDocCommentBase extends PsiComment, so the docs domain has to be chosen before the plain
    // comments domain.
    assertEquals(TextDomain.DOCS, strategy.getContextRootTextDomain(doc))
    assertEquals(TextDomain.COMMENTS, strategy.getContextRootTextDomain(comment))
    assertEquals(TextDomain.LITERALS, strategy.getContextRootTextDomain(pragma))
    assertEquals(TextDomain.NON_TEXT, strategy.getContextRootTextDomain(other))
    assertTrue(strategy.isMyContextRoot(pragma))
    assertFalse(strategy.isMyContextRoot(other))
    assertSame(RuleGroup.LITERALS, strategy.getIgnoredRuleGroup(pragma, other))
    assertNull(strategy.getIgnoredRuleGroup(comment, other))
  }
}
