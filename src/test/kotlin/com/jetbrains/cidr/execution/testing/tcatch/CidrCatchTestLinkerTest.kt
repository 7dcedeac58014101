/*
 * Checks how the Catch linker parses a location into three things: a command line pattern, a name
 * to look up and a configuration name. It also checks how that pattern is split back into program
 * arguments.
 */
package com.jetbrains.cidr.execution.testing.tcatch

import com.intellij.execution.configurations.GeneralCommandLine
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CidrCatchTestLinkerTest {
  @Test
  fun sectionPathBecomesTestAndSectionOptions() {
    // The first bracket is the test case and each later bracket a section. The escaped comma stays
    // escaped in the pattern but is unescaped in the configuration name and the arguments.
    val linker = CidrCatchTestLinker.create("[Vector grows][Given: an empty vector][When: push\\, twice]")
    val pattern = linker.patternForCommandLine
    assertEquals("section-run([Vector grows][Given: an empty vector][When: push\\, twice])", pattern)
    assertEquals("Vector grows", linker.findPath)
    assertEquals("When: push, twice", linker.configurationName)

    val cl = GeneralCommandLine("tests")
    CidrCatchTestLinker.addCommandLineParams(cl, pattern)
    // The test name comes first, and each section follows behind its own -c option, in order.
    assertEquals(listOf("tests", "Vector grows", "-c", "Given: an empty vector", "-c", "When: push, twice"),
                 cl.getCommandLineList(null))
  }

  @Test
  fun plainTestNameIsEscapedAndPassedAlone() {
    // A name without brackets has its commas and brackets escaped with a backslash.
    // getLocationWrapperIfNeed wraps it in brackets, but leaves an existing bracketed chain as it
    // is.
    val linker = CidrCatchTestLinker.create("a,b[1]")
    assertEquals("a\\,b\\[1\\]", linker.patternForCommandLine)
    assertEquals("[a\\,b\\[1\\]]", CidrCatchTestLinker.getLocationWrapperIfNeed("a,b[1]"))
    assertEquals("[x][y]", CidrCatchTestLinker.getLocationWrapperIfNeed("[x][y]"))

    val cl = GeneralCommandLine("tests")
    CidrCatchTestLinker.addCommandLineParams(cl, linker.patternForCommandLine)
    assertEquals(listOf("tests", "a\\,b\\[1\\]"), cl.getCommandLineList(null))
  }

  @Test
  fun escapedClosingBracketDoesNotSplit() {
    // A backslash before "]" keeps it inside the section, so the split gives two parts.
    assertEquals(listOf("a", "b\\]c"), CidrCatchTestLinker.splitPattern("section-run([a][b\\]c])"))
  }
}
