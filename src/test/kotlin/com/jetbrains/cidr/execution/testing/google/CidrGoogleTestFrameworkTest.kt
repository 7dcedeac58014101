/*
 * Checks how the Google Test framework turns tagged suite and test paths into filter patterns,
 * configuration names and test paths, and how the linker reads test names back from the binary's
 * output. Each check calls the framework or the linker directly, with no application or project
 * started.
 */
package com.jetbrains.cidr.execution.testing.google

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CidrGoogleTestFrameworkTest {
  private val framework = CidrGoogleTestFramework()

  @Test
  fun testsGetGoogleTestFilters() {
    // Path parts carry kind tags such as "suite:" and "test:". The test path keeps them, while the
    // pattern and the configuration name drop them and join suite and test with a dot.
    val test = framework.createTestScopeElementForSuiteAndTest("suite:Math", "test:Adds")
    assertEquals("suite:Math/test:Adds", test.testPath)
    assertEquals("Math.Adds", test.pattern)
    assertEquals("Math.Adds", test.configurationName)
    assertTrue(test.isTest)

    // With a prefix and no test name the element is a suite. The prefix stays before the suite
    // with a slash, and the test part becomes the wildcard "*".
    val suite = framework.createTestScopeElementForSuiteAndTest("prefix:Inst/suite:Param", null)
    assertEquals("Inst/Param.*", suite.pattern)
    assertFalse(suite.isTest)
  }

  @Test
  fun parameterAndTypeIndexesGoWhereTheBinaryPrintsThem() {
    assertEquals("Inst/Param.Works/*", framework.createTestScopeElementForSuiteAndTest("prefix:Inst/suite:Param", "test:Works").pattern)
    assertEquals("Inst/Param.Works/1", CidrGoogleTestLinker.parseTestOut("Inst/Param.Works/1")!!.getPatternForCommandLine())
    assertEquals("Typed/0.Works", CidrGoogleTestLinker.parseTestOut("Typed/0.Works")!!.getPatternForCommandLine())
    // Virtual elements and test paths depend on the framework id: "boost" gives null here, while
    // "gtest" builds the tagged path.
    assertNull(framework.generateVirtualTestScopeElement("suite:Math", "test:Adds", "boost"))
    assertEquals("suite:Math/test:Adds", framework.generateTestPath("suite:Math", "test:Adds", "gtest"))
  }
}
