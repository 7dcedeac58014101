/*
 * Checks how RadGoogleTestSupport answers from the backend's cppUnitTests and cppCacheState
 * models. The first test stubs findTests with a swappable answer and records each request. Suite
 * names come from the answered tests, and hasTestElement asks the backend only once the solution
 * is loaded. An empty answer means not found, and a failing call counts as found. The second test
 * covers splitting gtest paths and the idle flag that drives isIndexing and areSymbolsLoaded. It
 * also checks the location cache tracker, which follows the backend's modification count.
 */
package com.jetbrains.cidr.radler.testing

import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.openapi.project.impl.ProjectImpl
import com.jetbrains.rider.model.CppTestElement
import com.jetbrains.rider.model.CppTestFramework
import com.jetbrains.rider.model.FindTestParams
import com.jetbrains.rider.model.cppCacheState
import com.jetbrains.rider.model.cppUnitTests
import com.jetbrains.rider.projectView.solution
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class RadGoogleTestSupportTest {
  /**
   * A null suite gives a test with no suite list, such as Orphan below.
   */
  private fun test(suite: String?, name: String) =
    CppTestElement(CppTestFramework.GTest, suite?.let { listOf(it) }, name, null)

  @Test
  fun `suites and tests are asked of the backend`(@TempDir dir: Path) {
    val project = ProjectImpl(dir, PluginDescriptorLoader.loaded())
    val asked = ArrayList<FindTestParams>()
    var answer = listOf(test("Math", "Adds"), test("Math", "Subtracts"), test("Strings", "Splits"), test(null, "Orphan"))
    project.solution.cppUnitTests.findTests.set { asked += it; answer }
    val support = RadGoogleTestSupport()

    assertEquals("gtest://", support.protocolPrefix)
    // Orphan has no suite, so only Math and Strings are collected, each once despite two Math
    // tests.
    assertEquals(setOf("Math", "Strings"), support.collectAllSuiteNames(project, null))
    assertEquals(setOf("Strings"), support.collectAllSuiteNames(project) { it.startsWith("S") })

    assertFalse(support.hasTestElement(project, null, null))
    assertFalse(support.hasTestElement(project, "Math", "Adds"), "not asked before the solution is loaded")
    // Both requests are the collectAllSuiteNames calls, so neither hasTestElement call above
    // reached the backend.
    assertEquals(2, asked.size)
    project.solution.isLoaded.set(true)
    assertTrue(support.hasTestElement(project, "Math", "Adds"))
    assertEquals(listOf("Math"), asked.last().suites!!.toList())
    assertEquals("Adds", asked.last().test)
    answer = emptyList()
    assertFalse(support.hasTestElement(project, "Math", "Divides"))
    project.solution.cppUnitTests.findTests.set { throw IllegalStateException("backend gone") }
    assertTrue(support.hasTestElement(project, "Math", "Adds"), "no answer counts as found")
  }

  @Test
  fun `a test path is split into suite and test, and the backend's cache state gives indexing and loaded symbols`(@TempDir dir: Path) {
    assertEquals(listOf("Math", "Adds"), RadGoogleTestSupport.splitPath("suite:Math/test:Adds")!!.toList())
    assertEquals(listOf("Math"), RadGoogleTestSupport.splitPath("suite:Math")!!.toList())
    assertNull(RadGoogleTestSupport.splitPath(""))

    val project = ProjectImpl(dir, PluginDescriptorLoader.loaded())
    val support = RadGoogleTestSupport()
    val idle = project.solution.cppCacheState.isIdle
    assertTrue(support.isIndexing(project))
    assertFalse(support.areSymbolsLoaded(project))
    idle.set(true)
    assertFalse(support.isIndexing(project))
    assertTrue(support.areSymbolsLoaded(project))
    idle.set(false)
    assertTrue(support.isIndexing(project))
    // areSymbolsLoaded follows the current idle value; it does not stay true once idle has been
    // seen.
    assertFalse(support.areSymbolsLoaded(project), "busy again after the first update")

    val tracker = support.getLocationCacheModificationTracker(project)
    assertEquals(0L, tracker.modificationCount)
    project.solution.cppUnitTests.modificationCount.set(7L)
    assertEquals(7L, tracker.modificationCount)
  }
}
