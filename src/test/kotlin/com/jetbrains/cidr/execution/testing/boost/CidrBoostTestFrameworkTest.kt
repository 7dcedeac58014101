/*
 * Checks that only Boost runs get a suite-slash-test path. It also checks that a scope element
 * replaces a test's template brackets with a wildcard in its pattern, and that the element is
 * named by the test or, for a suite, by the last suite part.
 */
package com.jetbrains.cidr.execution.testing.boost

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class CidrBoostTestFrameworkTest {
  @Test
  fun boostRunsGetRunTestPaths() {
    val framework = CidrBoostTestFramework()
    assertEquals("outer/inner/grows<>", framework.generateTestPath("outer/inner", "grows<>", "boost"))
    assertNull(framework.generateTestPath("outer", "grows", "gtest"))

    val template = CidrBoostTestElements.createTestScopeElementForSuiteAndTest("outer/inner", "grows<>")
    assertEquals("outer/inner/grows*", template.pattern)
    assertEquals("grows<>", template.configurationName)
    assertEquals("inner", CidrBoostTestElements.createTestScopeElementForSuiteAndTest("outer/inner", null).configurationName)
  }
}
