/*
 * Checks how ConsolePathTokenizer splits a console line into tokens, and how
 * PathCandidate.retrieveFrom turns those tokens into candidates. Each candidate has a path, an
 * optional line and column, start and finish offsets and a position index. Two reference forms are
 * covered: path:line:column and path(line,column).
 */
package com.jetbrains.cidr.execution.console

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class PathCandidateTest {
  /**
   * offset is added to every start and finish, as the line's place in the whole output.
   */
  private fun candidates(line: String, offset: Int = 0) =
    PathCandidate.retrieveFrom(ConsolePathTokenizer(offset, line).tokens)

  @Test
  fun gccDiagnosticGivesPathWithZeroBasedLine() {
    val found = candidates("src/main.cpp:228:13: error", offset = 100)
    val first = found.first()
    assertEquals("src/main.cpp", first.path)
    assertEquals(227, first.type!!.line)
    assertEquals(13, first.type!!.column)
    assertEquals(100, first.start)
    assertEquals(100 + "src/main.cpp:228:13".length, first.finish)
    // The rest of the token and the blank between tokens carry no position.
    assertEquals(listOf(": error".substring(0, 1), " ", "error"), found.drop(1).map { it.path })
    assertNull(found.last().type)
    // Positions number the candidates 0, 1, 2, ... in the order found.
    assertEquals(found.indices.toList(), found.map { it.position })
  }

  @Test
  fun msvcFormQuotesAndEscapes() {
    val msvc = candidates("main.cpp(228,9)").first()
    assertEquals("main.cpp", msvc.path)
    assertEquals(227, msvc.type!!.line)
    // In the parenthesised form too, the line drops by one and the column keeps its value.
    assertEquals(9, msvc.type!!.column)

    // Quotes are taken off a token, and an escaped blank does not end one.
    assertEquals(listOf("a.c", " ", "my\\ dir/b.c", " ", "x"),
                 ConsolePathTokenizer(0, "\"a.c\" my\\ dir/b.c x").tokens.map { it.s })
  }

  @Test
  fun leadingAndRepeatedBlanksStayOutOfTheWords() {
    // Each blank is a token of its own: a leading blank comes first, and two blanks give two
    // tokens.
    assertEquals(listOf(" ", "a.c", " ", " ", "b.c"), ConsolePathTokenizer(0, " a.c  b.c").tokens.map { it.s })
  }
}
