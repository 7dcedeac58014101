/*
 * Checks the bracket helpers on DdlBuilder: indentation of nested blocks and the output switch.
 */
package com.intellij.database.dialects.mongo

import com.intellij.database.util.DdlBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class MongoScriptUtilTest {
  @Test
  fun `nested blocks indent two spaces and restore the indent on close`() {
    val builder = DdlBuilder()
    builder.inCurly(newLines = true) {
      builder.symbol("a: ")
      builder.inBrackets { builder.symbol("1") }
    }
    // Only the curly block, which has newLines set, breaks lines; the inner brackets stay inline.
    assertEquals("{\n  a: [1]\n}", builder.statement)
    // Once the outermost block closes, the builder has no indent.
    assertNull(builder.indent)
  }

  @Test
  fun `output off runs only the action`() {
    val builder = DdlBuilder()
    builder.inCurly(output = false) { builder.inParenth { builder.symbol("x") } }
    // With output off, the curly braces are left out but the inner parentheses still print.
    assertEquals("(x)", builder.statement)
  }
}
