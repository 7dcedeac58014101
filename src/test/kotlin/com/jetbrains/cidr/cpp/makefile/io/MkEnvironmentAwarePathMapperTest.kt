/*
 * Checks the path and command-line helpers that a CPPEnvironment supplies through asPathMapper and
 * asCommandLineParser. They are used inside with blocks, so their extension members apply to
 * MkParsedArg and MkRawCommand. The expected values follow Unix path and quoting rules, so both
 * tests are skipped on Windows.
 */
package com.jetbrains.cidr.cpp.makefile.io

import com.intellij.util.system.OS
import com.jetbrains.cidr.cpp.makefile.io.MkEnvironmentAwarePathMapper.Companion.asPathMapper
import com.jetbrains.cidr.cpp.makefile.util.command.MkEnvironmentAwareCommandLineParser.Companion.asCommandLineParser
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.makefile.util.command.MkRawCommand
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeFalse
import org.junit.jupiter.api.Test

class MkEnvironmentAwarePathMapperTest {
  /**
   * Environment of a toolchain for the OS running the test.
   */
  private val environment = CPPEnvironment(CPPToolchains.Toolchain(OS.CURRENT))

  @Test
  fun `env paths are joined and checked in the local environment`() {
    assumeFalse(OS.CURRENT == OS.Windows)
    with(environment.asPathMapper()) {
      // resolve adds a separator only when the left side lacks one; an absolute right side
      // replaces the left side, and an empty left side leaves the right side unchanged.
      assertEquals(MkParsedArg("a/b"), MkParsedArg("a/").resolve(MkParsedArg("b")))
      assertEquals(MkParsedArg("a/b"), MkParsedArg("a").resolve(MkParsedArg("b")))
      assertEquals(MkParsedArg("/b"), MkParsedArg("a").resolve(MkParsedArg("/b")))
      assertEquals(MkParsedArg("b"), MkParsedArg("").resolve(MkParsedArg("b")))
      assertTrue(MkParsedArg("/usr/bin").isAbsolute)
      assertFalse(MkParsedArg("src/main.c").isAbsolute)
      assertEquals(MkParsedArg("main.c"), MkParsedArg("src/main.c").fileName)
    }
  }

  @Test
  fun `make commands are split with the environment's quoting rules`() {
    assumeFalse(OS.CURRENT == OS.Windows)
    // Splits on spaces outside quotes and drops the single quotes, so the file name keeps its
    // space.
    val args = with(environment.asCommandLineParser()) { MkRawCommand("gcc -c 'my file.c'").toParsedArgs() }.args
    assertEquals(listOf("gcc", "-c", "my file.c"), args.map { it.value })
  }
}
