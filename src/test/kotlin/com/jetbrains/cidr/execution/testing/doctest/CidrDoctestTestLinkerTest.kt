/*
 * Checks how a doctest linker reads a bracketed path. The trailing [cidr#reopen] segments are
 * dropped from the command-line pattern, the find path keeps the test with an empty suite, and the
 * configuration name unescapes the comma.
 */
package com.jetbrains.cidr.execution.testing.doctest

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CidrDoctestTestLinkerTest {
  @Test
  fun suiteAndTestPath() {
    val linker = CidrDoctestTestLinker.create("[math][adds\\, twice][cidr#reopen][cidr#reopen]")
    assertTrue(linker.isTest)
    assertEquals("[math][adds\\, twice]", linker.patternForCommandLine)
    assertEquals("[][adds\\, twice]", linker.findPath)
    assertEquals("adds, twice", linker.configurationName)
  }

  @Test
  fun templateTextAndSingleSuiteAreNoTests() {
    val template = CidrDoctestTestLinker.create("[s][vector<*]")
    // A test text holding a wildcard is not taken as a test.
    assertFalse(template.isTest)

    val suite = CidrDoctestTestLinker.create("math")
    assertFalse(suite.isTest)
    assertEquals("math", suite.patternForCommandLine)
    assertEquals("[math]", suite.findPath)
    // A closing bracket inside a name is escaped when the name is wrapped.
    assertEquals("[a\\]b]", CidrDoctestTestLinker.getLocationWrapperIfNeed("a]b"))
  }

  @Test
  fun noNameComesFromTheBundle() {
    assertEquals("<no name>", CidrDoctestTestLinker.getNoName())
  }
}
