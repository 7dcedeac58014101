/*
 * Checks the usage metrics from CPPToolchainUsageCollector against the application's configured
 * toolchains. Each metric is reduced to its event id and built data map, so plain maps can be
 * compared. The expected metrics are one Toolchains.number event with the count and, for each
 * toolchain, a Make event and exactly one Toolset event naming its toolset.
 */
package com.jetbrains.cidr.cpp.toolchains

import com.intellij.idea.startApplication
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CPPToolchainUsageCollectorTest {
  @Test
  fun reportsEachToolchainsToolsetAndWhetherItsToolsAreCustom() {
    startApplication(emptyList())
    val toolchains = CPPToolchains.getInstance().toolchains
    val metrics = CPPToolchainUsageCollector().getMetrics().map { it.eventId to it.data.build() }

    assertTrue(metrics.contains("Toolchains.number" to mapOf<String, Any>("value" to toolchains.size)), metrics.toString())
    for (toolchain in toolchains) {
      val toolset = toolchain.toolSet.name
      // Only a null customBuildToolPath counts as default; any non-null path is expected to be
      // reported as custom.
      val expectedMake = if (toolchain.customBuildToolPath == null) "default" else "custom"
      assertTrue(metrics.contains("Make" to mapOf<String, Any>("toolset" to toolset, "version_type" to expectedMake)), metrics.toString())
      // Counting instead of contains means a duplicated Toolset event for the same toolset name
      // fails the test.
      assertEquals(1, metrics.count { it.first == "Toolset" && it.second["toolset"] == toolset }, metrics.toString())
    }
  }
}
