/*
 * Checks how a configured thread count becomes a real one: positive values stay, zero and
 * negatives count back from the CPU count, and results are clamped to 1..CPUs.
 */
package com.jetbrains.cidr.lang.symbols.symtable.building

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class OCBuildingActivityExecutionServiceTest {
  @Test
  fun threadCountIsTakenAsIsOrRelativeToTheCpusAndClamped() {
    val service = OCBuildingActivityExecutionService()
    val cpus = Runtime.getRuntime().availableProcessors()
    assertEquals(1, service.getThreadCount(1))
    assertEquals(cpus, service.getThreadCount(0))
    // With 8 CPUs, -1 gives 7; -1000 falls below 1 and clamps to 1.
    assertEquals(maxOf(1, cpus - 1), service.getThreadCount(-1))
    assertEquals(1, service.getThreadCount(-1000))
    assertEquals(cpus, service.getThreadCount(cpus + 100))
    service.executor.shutdown()
  }
}
