/*
 * Checks how Doxygen comment elements are offered to the grammar checker. DxTextExtractor turns an
 * element of type DOC_COMMENT_DATA into one documentation text and gives nothing for other element
 * types, and DxGrammarCheckingStrategy treats only comment data as a context root, in the docs
 * domain. Elements are reflection proxies that provide only text and an AST node with an element
 * type.
 */
package com.jetbrains.cidr.doxygen.grazie

import com.intellij.grazie.grammar.strategy.GrammarCheckingStrategy
import com.intellij.grazie.text.TextContent.TextDomain
import com.intellij.lang.ASTNode
import com.intellij.psi.PsiElement
import com.intellij.psi.tree.IElementType
import com.jetbrains.cidr.doxygen.psi.DxTypes
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.lang.reflect.Proxy

/** Doxygen comment text for the grammar checker: only comment data is checked, as documentation. */
class DxGrammarTest {
  /**
   * The node answers only getElementType, and the element only getText and getNode; every other
   * call returns null.
   */
  private fun element(text: String, type: IElementType): PsiElement {
    val node = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ASTNode::class.java)) { _, m, _ ->
      if (m.name == "getElementType") type else null
    }
    return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PsiElement::class.java)) { _, m, _ ->
      when (m.name) {
        "getText" -> text
        "getNode" -> node
        else -> null
      }
    } as PsiElement
  }

  @Test
  fun `comment data is documentation text and other doxygen elements are not checked`() {
    val data = element("Returns the sum of both values.", DxTypes.DOC_COMMENT_DATA)
    val other = element("@param", IElementType("DOC_TAG_NAME", null))

    // The caller asks for the comments domain, but the text comes back in the documentation
    // domain; single() requires exactly one text.
    val content = DxTextExtractor().buildTextContents(data, setOf(TextDomain.COMMENTS)).single()
    assertEquals(TextDomain.DOCUMENTATION, content.domain)
    assertEquals("Returns the sum of both values.", content.toString())
    // A tag-name element yields no text, even when documentation is requested.
    assertTrue(DxTextExtractor().buildTextContents(other, setOf(TextDomain.DOCUMENTATION)).isEmpty())

    val strategy = DxGrammarCheckingStrategy()
    assertTrue(strategy.isMyContextRoot(data))
    assertFalse(strategy.isMyContextRoot(other))
    assertEquals(GrammarCheckingStrategy.TextDomain.DOCS, strategy.getContextRootTextDomain(data))
  }
}
