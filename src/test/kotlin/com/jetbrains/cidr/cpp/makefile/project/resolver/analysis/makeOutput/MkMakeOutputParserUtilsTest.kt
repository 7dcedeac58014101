/*
 * Checks how MkMakeOutputParserUtils.processMakeOutput splits make's printed shell lines into
 * separate commands, and the regex patterns it exposes for make's directory and error messages.
 * commands() turns each parsed command back into text, so expectations read as shell fragments.
 * The last test feeds parsed arguments into MkCompilerInvocation to classify them.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

import com.jetbrains.cidr.cpp.makefile.util.command.MkCommandTerminatorType
import com.jetbrains.cidr.cpp.makefile.util.command.MkPosixCommandLineParser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MkMakeOutputParserUtilsTest {
  private fun commands(output: String) = MkMakeOutputParserUtils.processMakeOutput(output).map { it.toString() }.toList()

  @Test
  fun `splits a make output line into commands and drops redirections and leading assignments`() {
    // Worked case: && splits the line in two, and both the CC=gcc assignment before gcc and the 2>
    // errors.log redirection are dropped.
    assertEquals(listOf("cd src", "gcc -c -o main.o main.c"),
                 commands("cd src && CC=gcc gcc -c -o main.o main.c 2> errors.log"))
  }

  @Test
  fun `joins backslash-continued lines and marks double pipes and subshells`() {
    val commands = MkMakeOutputParserUtils.processMakeOutput("gcc -c \\\n  a.c || echo \$(date)").toList()
    // The backslash-newline and the indent after it collapse to one space. The $(date)
    // substitution comes out as its own command ahead of the command holding it, which keeps an
    // empty quoted placeholder.
    assertEquals(listOf("gcc -c a.c", "date", "echo ''"), commands.map { it.toString() })
    // The || after a.c is recorded as the end terminator of the gcc command.
    assertEquals(MkCommandTerminatorType.DOUBLE_PIPE, commands[0].endTerminator)
    // The substituted command is framed by subshell start and end terminators.
    assertEquals(MkCommandTerminatorType.SUBSHELL_START, commands[1].startTerminator)
    assertEquals(MkCommandTerminatorType.SUBSHELL_END, commands[1].endTerminator)
  }

  @Test
  fun `a delimiter right after a command substitution still ends the command`() {
    // The ; right after the closing parenthesis still splits echo from gcc.
    assertEquals(listOf("date", "echo ''", "gcc -c a.c"), commands("echo \$(date); gcc -c a.c"))
  }

  @Test
  fun `recognises make directory changes and fatal errors`() {
    val entering = MkMakeOutputParserUtils.ENTERING_DIRECTORY_PATTERN.matchEntire("make[1]: Entering directory '/tmp/p q'")
    // The named group enteringDirectory drops the quotes and keeps the space inside the path.
    assertEquals("/tmp/p q", entering?.groups?.get("enteringDirectory")?.value)
    val fatal = MkMakeOutputParserUtils.MAKE_FATAL_ERROR_NO_RULE_TO_MAKE_TARGET.matchEntire("make: *** No rule to make target 'all'.  Stop.")
    // The target group captures the name between the quotes, without the trailing period.
    assertEquals("all", fatal?.groups?.get("target")?.value)
  }

  @Test
  fun `tells compilations with sources from dependency generation`() {
    val compile = with(MkPosixCommandLineParser) { MkMakeOutputParserUtils.processMakeOutput("gcc -Wall -c main.c -o 'my main.o'").single().toParsedArgs() }
    // toParsedArgs strips the quotes, so my main.o stays one argument.
    assertEquals(listOf("gcc", "-Wall", "-c", "main.c", "-o", "my main.o"), compile.map { it.value })
    val invocation = MkCompilerInvocation(compile)
    assertTrue(invocation.isCompilation)
    assertTrue(invocation.hasSourceFiles)
    assertFalse(invocation.isDependencyGeneration)
    // -MM without -c is classed as dependency generation, not compilation.
    val depGen = MkCompilerInvocation(with(MkPosixCommandLineParser) { MkMakeOutputParserUtils.processMakeOutput("gcc -MM main.c").single().toParsedArgs() })
    assertFalse(depGen.isCompilation)
    assertTrue(depGen.isDependencyGeneration)
  }
}
