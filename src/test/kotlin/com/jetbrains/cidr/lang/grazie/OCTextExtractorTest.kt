/*
 * Checks which text OCTextExtractor takes from comments for each requested domain, using a comment
 * proxy backed by an AST node proxy that reports only its token type.
 */
package com.jetbrains.cidr.lang.grazie

import com.intellij.grazie.text.TextContent.TextDomain
import com.intellij.lang.ASTNode
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiDocCommentBase
import com.intellij.psi.tree.IElementType
import com.jetbrains.cidr.lang.parser.OCTokenTypes
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.lang.reflect.Proxy

class OCTextExtractorTest {
  /**
   * The comment answers getText and getNode, and the node answers only getElementType, so the
   * extractor sees just the text, the token type and the comment's interface.
   */
  private inline fun <reified T : PsiComment> comment(text: String, type: IElementType): T {
    val node = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ASTNode::class.java)) { _, m, _ ->
      if (m.name == "getElementType") type else null
    }
    return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, m, _ ->
      when (m.name) {
        "getText" -> text
        "getNode" -> node
        else -> null
      }
    } as T
  }

  private val extractor = OCTextExtractor()

  @Test
  fun commentsGiveTheirTextInTheirDomainOnly() {
    // The interface is a doc comment but the token is a plain block comment; because the
    // documentation domain is expected, the interface decides the domain.
    val doc = comment<PsiDocCommentBase>("/**\n * Returns the sum.\n */", OCTokenTypes.BLOCK_COMMENT)
    // single() also fails the test if the doc comment yields more than one text piece.
    val content = extractor.buildTextContents(doc, setOf(TextDomain.DOCUMENTATION)).single()
    assertEquals(TextDomain.DOCUMENTATION, content.domain)
    assertTrue(extractor.buildTextContents(doc, setOf(TextDomain.COMMENTS)).isEmpty())

    // A comment in code that the preprocessor leaves out yields nothing, even when comments are
    // requested.
    val skipped = comment<PsiComment>("/* #if 0 part */", OCTokenTypes.CONDITIONALLY_NON_COMPILED_COMMENT)
    assertTrue(extractor.buildTextContents(skipped, setOf(TextDomain.COMMENTS)).isEmpty())
  }
}
