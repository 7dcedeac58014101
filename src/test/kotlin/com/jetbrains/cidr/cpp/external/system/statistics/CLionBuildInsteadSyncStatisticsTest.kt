/*
 * Checks that ExternalSourceType.fromId maps the exact ids CMake and CompDB to their types and
 * falls back to UNKNOWN for anything else.
 */
package com.jetbrains.cidr.cpp.external.system.statistics

import com.jetbrains.cidr.cpp.external.system.statistics.CLionBuildInsteadSyncStatistics.ExternalSourceType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CLionBuildInsteadSyncStatisticsTest {
  @Test
  fun `external source ids map to types, unknown ids to UNKNOWN`() {
    assertEquals(ExternalSourceType.CMAKE, ExternalSourceType.fromId("CMake"))
    assertEquals(ExternalSourceType.COMPILATION_DATABASE, ExternalSourceType.fromId("CompDB"))
    // Matching is case-sensitive, so lowercase cmake gives UNKNOWN; null is accepted and gives
    // UNKNOWN too.
    assertEquals(ExternalSourceType.UNKNOWN, ExternalSourceType.fromId("cmake"))
    assertEquals(ExternalSourceType.UNKNOWN, ExternalSourceType.fromId(null))
  }
}
