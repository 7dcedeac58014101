/*
 * Checks the parser that turns clangd location text into a file, a line range, a column range and
 * a mode, returning null when there is nothing to parse.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ClangdLocationParserTest {
  private val parser = ClangdLocationParser(ClangUrlConverter())

  /**
   * Flattens a location into path, first and last line, first and last column, and mode, so that
   * one list comparison checks all of them.
   */
  private fun parse(text: String): List<Any?>? =
    parser.retrieveLocation(text)?.let { listOf(it.fileInfo.filePath, it.line1, it.line2, it.col1, it.col2, it.mode) }

  @Test
  fun `ranges in one line, over several lines and with a mode`() {
    // col: ends the range on the start line and line: ends it on another line; a $ or : suffix
    // becomes the mode, and a missing suffix gives an empty mode.
    assertEquals(listOf("/src/a.cc", 3, 3, 5, 9, ""), parse("</src/a.cc:3:5, col:9>"))
    assertEquals(listOf("/src/a.cc", 3, 7, 5, 2, "write"), parse("/src/a.cc:3:5, line:7:2\$write"))
    assertEquals(listOf("/src/a.cc", 4, 4, 2, 2, "read"), parse("/src/a.cc:4:2:read"))
  }

  @Test
  fun `spelling wins when it starts later or in another file, else expansion`() {
    // The expected results take the spelling location only when it is in the same file and later
    // than the expansion: 10:1 beats a spelling at 2:3, a spelling at 5:1 beats 2:3, and a
    // spelling in b.h leaves 2:3.
    assertEquals(listOf("/src/a.cc", 10, 10, 1, 1, ""), parse("/src/a.cc:10:1 <Spelling=/src/a.cc:2:3>"))
    assertEquals(listOf("/src/a.cc", 5, 5, 1, 1, ""), parse("/src/a.cc:2:3 <Spelling=/src/a.cc:5:1>"))
    assertEquals(listOf("/src/a.cc", 2, 2, 3, 3, ""), parse("/src/a.cc:2:3 <Spelling=/src/b.h:5:1>"))
  }

  @Test
  fun `blank text, macro locations and text without a location give nothing`() {
    assertNull(parse("  "))
    // A location marked $macro gives null, just as blank text does.
    assertNull(parse("/src/a.cc:1:1\$macro"))
    assertNull(parse("no location here"))
  }
}
