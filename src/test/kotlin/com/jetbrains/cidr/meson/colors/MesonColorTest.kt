/*
 * Checks MesonColor.fromElementType. Meson token types map to their colour settings, and
 * BAD_CHARACTER maps to the invalid-escape colour. EOL and an unknown element type get null.
 */
package com.jetbrains.cidr.meson.colors

import com.intellij.psi.TokenType
import com.intellij.psi.tree.IElementType
import com.jetbrains.cidr.meson.psi.MesonTokenTypes
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class MesonColorTest {
  @Test
  fun tokensMapToTheirColourSettings() {
    assertEquals(MesonColor.KEYWORD, MesonColor.fromElementType(MesonTokenTypes.FOREACH))
    // NOTIN_OP takes the logic colour, not the keyword colour.
    assertEquals(MesonColor.LOGIC, MesonColor.fromElementType(MesonTokenTypes.NOTIN_OP))
    // The triple-quote token takes the string colour.
    assertEquals(MesonColor.STRING_LITERAL, MesonColor.fromElementType(MesonTokenTypes.TRIPLE_QUOTE))
    assertEquals(MesonColor.ASSIGNMENT, MesonColor.fromElementType(MesonTokenTypes.ASSIGN_PLUS_OP))
    assertEquals(MesonColor.INVALID_STRING_ESCAPE, MesonColor.fromElementType(TokenType.BAD_CHARACTER))
    assertNull(MesonColor.fromElementType(MesonTokenTypes.EOL))
    // An element type made here, outside MesonTokenTypes, has no colour.
    assertNull(MesonColor.fromElementType(IElementType("OTHER")))
  }

}
