/*
 * Checks how a test scope joins its elements into one pattern with its separator, dropping a
 * repeated element, and how it splits a pattern list without breaking a file reference that
 * contains the separator.
 */
package com.jetbrains.cidr.execution.testing

import com.jetbrains.cidr.execution.testing.google.CidrGoogleTestElements
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CidrTestScopeTest {
  @Test
  fun elementsJoinAsOnePatternOnce() {
    val scope = CidrTestScope.createEmptyTestScope(":")
      .addScopeElement(CidrGoogleTestElements.createTestScopeElementForSuiteAndTest("suite:Math", "test:Adds"))
      .addScopeElement(CidrGoogleTestElements.createTestScopeElementForSuiteAndTest("prefix:Inst/suite:Param", null))
      .addScopeElement(CidrGoogleTestElements.createTestScopeElementForSuiteAndTest("suite:Math", "test:Adds"))
    // A suite without a test becomes a wildcard over the suite, as in Inst/Param.*.
    assertEquals("Math.Adds:Inst/Param.*", scope.asPattern)
  }

  @Test
  fun fileReferencesKeepTheSeparatorsInsideThem() {
    val scope = CidrTestScope.createEmptyTestScope(":")
      .addPattern("Math.Adds")
      .addPattern("all-tests(file:///src/a:b_test.cpp)")
      .addPattern("Param.*")
    assertEquals(listOf("Math.Adds", "all-tests(file:///src/a:b_test.cpp)", "Param.*"), scope.asPatternList)
  }
}
