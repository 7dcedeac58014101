/*
 * Checks how CPPCompilationCommandParser turns a CPPCompilationCommand into a result. A command
 * holds a directory, a file, an optional command string and an argument list. On success the
 * result holds the compiler and its arguments: the command string is split with shell-style
 * quoting when it is present, and the argument list is used otherwise. In both cases the first
 * token becomes the compiler and the remaining tokens become the arguments. On failure a distinct
 * result type names the first missing part.
 */
package com.jetbrains.cidr.cpp.external.system.project.command

import com.jetbrains.cidr.cpp.project.command.CPPCommandParserResult
import com.jetbrains.cidr.cpp.project.command.CPPCompilationCommand

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class CPPCompilationCommandParserTest {
  /**
   * Constructed with a null argument and shared by every test in the class.
   */
  private val parser = CPPCompilationCommandParser(null)

  @Test
  fun `command string is split into compiler and arguments`() {
    // The single-quoted 'my file.c' stays one argument and loses its quotes, as the arguments
    // assertion below expects.
    val result = parser.parse(CPPCompilationCommand("/src", "a.c", "cc -c 'my file.c' -o a.o", emptyList()))
    val obj = (result as CPPCommandParserResult.SuccessCommandObject).commandObject
    assertEquals(File("cc"), obj.compilerExecutable)
    assertEquals(listOf("-c", "my file.c", "-o", "a.o"), obj.arguments)
    assertEquals("a.c", obj.originalFilePath)
  }

  @Test
  fun `arguments are used when there is no command string`() {
    val result = parser.parse(CPPCompilationCommand("/src", "a.c", null, listOf("gcc", "-O2", "a.c")))
    val obj = (result as CPPCommandParserResult.SuccessCommandObject).commandObject
    assertEquals(File("gcc"), obj.compilerExecutable)
    assertEquals(listOf("-O2", "a.c"), obj.arguments)
  }

  @Test
  fun `failures are reported in order directory, file, compiler`() {
    // Every field is empty here, yet the directory failure comes back, so the order of the checks
    // decides which failure type is returned.
    assertTrue(parser.parse(CPPCompilationCommand("", "", null, emptyList())) is IncorrectDirectory)
    assertTrue(parser.parse(CPPCompilationCommand("/src", "", null, emptyList())) is IncorrectFile)
    assertTrue(parser.parse(CPPCompilationCommand("/src", "a.c", null, emptyList())) is NoCompilerExecutable)
    // A blank command string does not count as absent: it gives NoCommand, and the message ends
    // with the raw three spaces.
    val noCommand = parser.parse(CPPCompilationCommand("/src", "a.c", "   ", emptyList()))
    assertTrue(noCommand is NoCommand)
    assertEquals("Cannot parse command for file 'a.c' in directory '/src':    ", noCommand.message)
  }
}
