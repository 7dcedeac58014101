/*
 * Checks the libtool and ccache command-line preprocessors, which strip a wrapper from a parsed
 * command and classify what is left as a compilation, link or regular command. preprocess() parses
 * a raw line with MkPosixCommandLineParser and folds it through both preprocessors in list order.
 * It collects every result, warnings included.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.compilerWrappers

import com.jetbrains.cidr.cpp.io.CPPLocalPathFactory
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkCommandLinePreprocessorResult
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkCommandLinePreprocessorResult.MkPreprocessedCommand
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.fold
import com.jetbrains.cidr.cpp.makefile.util.command.MkPosixCommandLineParser
import com.jetbrains.cidr.cpp.makefile.util.command.MkRawCommand
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MkCompilerWrapperSupportTest {
  /**
   * Both preprocessors get CPPLocalPathFactory, and libtool's comes first in the list handed to
   * fold.
   */
  private val preprocessors = listOf(MkLibtoolSupport(CPPLocalPathFactory), MkCcacheSupport(CPPLocalPathFactory))

  private fun preprocess(command: String): List<MkCommandLinePreprocessorResult> =
    fold(preprocessors, with(MkPosixCommandLineParser) { MkRawCommand(command).toParsedArgs() }, emptyList()).toList()

  @Test
  fun `unwraps libtool and ccache around a compilation`() {
    // Worked case: libtool's --mode=compile, --tag=CC and -- are removed, then ccache and its -s
    // option, leaving gcc -c a.c, which is classified as a compilation.
    val result = preprocess("/usr/bin/libtool --mode=compile --tag=CC -- ccache -s gcc -c a.c").single()
    assertTrue(result is MkPreprocessedCommand.MkPreprocessedCompilationCommand)
    assertEquals(listOf("gcc", "-c", "a.c"), (result as MkPreprocessedCommand).args.map { it.value })
  }

  @Test
  fun `an end-of-options marker inside the wrapped command is kept`() {
    // Only the -- that belongs to the wrapper is consumed. The -- passed to gcc, before a source
    // named -a.c, stays in place.
    for (command in listOf("ccache -- gcc -c -- -a.c", "libtool --mode=compile -- gcc -c -- -a.c")) {
      val result = preprocess(command).single()
      // The command line is the failure message, so a failing case names itself.
      assertEquals(listOf("gcc", "-c", "--", "-a.c"), (result as MkPreprocessedCommand).args.map { it.value }, command)
    }
  }

  @Test
  fun `libtool script run by a shell in link mode yields a link command`() {
    // Here libtool is a script under ../ run by /bin/sh, and the shell and the script path are
    // dropped as well.
    val result = preprocess("/bin/sh ../libtool --mode=link gcc -o app a.o").single()
    assertTrue(result is MkPreprocessedCommand.MkPreprocessedLinkCommand)
    // --mode=link yields a link command with the wrapper arguments gone.
    assertEquals("gcc -o app a.o", (result as MkPreprocessedCommand).args.joinToString(" "))
  }

  @Test
  fun `unknown libtool mode warns and keeps the command`() {
    val results = preprocess("libtool --mode=frobnicate gcc a.c")
    // Worked case: an unknown mode gives two results, first a warning naming frobnicate, then the
    // command kept as a regular one.
    assertEquals(2, results.size)
    assertTrue(results[0] is MkCommandLinePreprocessorResult.MkCommandLinePreprocessorWarning)
    assertTrue(results[0].toString().contains("frobnicate"))
    assertTrue(results[1] is MkPreprocessedCommand.MkPreprocessedRegularCommand)
  }

  @Test
  fun `other commands pass through unchanged`() {
    // ccache as an argument of echo is no wrapper, so the line passes through unchanged.
    val result = preprocess("echo ccache").single()
    assertEquals("echo ccache", (result as MkPreprocessedCommand).args.joinToString(" "))
  }
}
