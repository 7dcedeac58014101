/*
 * Checks that a token set is turned into the texts of its keyword tokens. Two types sharing the
 * text "final" give a single entry, and a plain element type that is not a keyword type makes the
 * conversion throw ClassCastException.
 */
package com.intellij.resharper.cpp.assist

import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.TokenSet
import com.intellij.resharper.cpp.lexer.CppKeywordTokenNodeType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CppWeakKeywordsTest {
  @Test
  fun `token set gives the keyword texts and duplicates collapse`() {
    val final1 = CppKeywordTokenNodeType("FINAL_KEYWORD", "final")
    // This type has the same text as final1, so the resulting set must hold "final" only once.
    val final2 = CppKeywordTokenNodeType("FINAL_KEYWORD_2", "final")
    val override = CppKeywordTokenNodeType("OVERRIDE_KEYWORD", "override")
    val words = TokenSet.create(final1, final2, override).toWeakKeywords()
    assertEquals(setOf<CharSequence>("final", "override"), words)
  }

  @Test
  fun `a token that is no keyword fails the cast`() {
    assertThrows<ClassCastException> { toWeakKeywords(IElementType("IDENTIFIER")) }
  }
}
