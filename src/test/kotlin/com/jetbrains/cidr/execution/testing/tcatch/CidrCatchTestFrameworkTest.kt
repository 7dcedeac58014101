/*
 * Checks how the Catch framework builds bracketed test paths and section-run patterns.
 */
package com.jetbrains.cidr.execution.testing.tcatch

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class CidrCatchTestFrameworkTest {
  @Test
  fun catchRunsGetWrappedTestPaths() {
    val framework = CidrCatchTestFramework()
    // Only the "catch" id yields a path. A missing test name becomes the anonymous wildcard, and
    // another id such as "gtest" gives null.
    assertEquals("[Vector grows]", framework.generateTestPath(null, "Vector grows", "catch"))
    assertEquals("[Anonymous test case *]", framework.generateTestPath(null, null, "catch"))
    assertNull(framework.generateTestPath(null, "Vector grows", "gtest"))

    // A bracketed chain is wrapped as a section run, and the configuration is named after the last
    // section.
    val section = framework.createTestScopeElementForSuiteAndTest(null, "[Vector grows][Given: an empty vector]")
    assertEquals("section-run([Vector grows][Given: an empty vector])", section.pattern)
    assertEquals("Given: an empty vector", section.configurationName)
  }
}
