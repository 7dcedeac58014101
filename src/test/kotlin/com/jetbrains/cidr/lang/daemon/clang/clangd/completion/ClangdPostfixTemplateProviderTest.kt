/*
 * Checks the postfix templates offered by the clangd provider. Each one is a string-based template
 * whose text places $expr$ around or before fixed C++ code, and none selects an expression on its
 * own.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.completion

import com.intellij.codeInsight.template.postfix.templates.StringBasedPostfixTemplate
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.psi.impl.PsiElementBase
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ClangdPostfixTemplateProviderTest {
  @Test
  fun eachKeyWrapsTheExpressionInItsFixedText() {
    val provider = ClangdPostfixTemplateProvider()
    val element = object : PsiElementBase() {}
    val templates = provider.templates.map { it as StringBasedPostfixTemplate }.associateBy { it.key }

    assertEquals(mapOf(
      ".algorithmFunction" to "std::algorithmFunction(\$expr\$)",
      ".begin..end" to "\$expr\$.begin(), \$expr\$.end()",
      ".cbegin..cend" to "\$expr\$.cbegin(), \$expr\$.cend()",
      ".crbegin..crend" to "\$expr\$.crbegin(), \$expr\$.crend()",
      ".cref" to "std::cref(\$expr\$)",
      ".co_await" to "co_await \$expr\$",
      ".co_return" to "co_return \$expr\$",
      ".co_yield" to "co_yield \$expr\$",
    ), templates.mapValues { it.value.getTemplateString(element) })
    // the expression comes from clangd: the templates' own selectors propose none
    assertTrue(templates.values.all { it.selector.getExpressions(element, DocumentImpl("v.begin"), 7).isEmpty() })
    // The algorithmFunction template reports itself as not editable.
    assertFalse(templates.getValue(".algorithmFunction").isEditable)
    // '!' counts as a terminal symbol for the provider, and a letter does not.
    assertTrue(provider.isTerminalSymbol('!') && !provider.isTerminalSymbol('a'))
  }
}
