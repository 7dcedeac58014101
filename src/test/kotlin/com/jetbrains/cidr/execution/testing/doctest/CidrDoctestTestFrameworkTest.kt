/*
 * Checks doctest scope elements. A test gets a bracketed suite-and-test path, which is also its
 * pattern, with its comma escaped by a backslash. A suite gets a bracketed path, but its pattern
 * is its bare name and it is not a test.
 */
package com.jetbrains.cidr.execution.testing.doctest

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CidrDoctestTestFrameworkTest {
  @Test
  fun testsAndSuitesGetDoctestPathsAndPatterns() {
    val framework = CidrDoctestTestFramework()

    val test = framework.createTestScopeElementForSuiteAndTest("math", "adds, twice")
    assertEquals("[math][adds\\, twice]", test.testPath)
    assertEquals("[math][adds\\, twice]", test.pattern)
    assertEquals("adds, twice", test.configurationName)
    assertTrue(test.isTest)

    val suite = framework.createTestScopeElementForSuiteAndTest("math", null)
    assertEquals("[math]", suite.testPath)
    assertEquals("math", suite.pattern)
    assertFalse(suite.isTest)

    // A missing suite leaves an empty pair of brackets.
    assertEquals("[][free]", framework.createTestScopeElementForSuiteAndTest(null, "free").testPath)
  }
}
