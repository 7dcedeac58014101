package com.intellij.profiler.clion

import com.intellij.execution.configurations.RunProfile
import com.intellij.idea.startApplication
import com.intellij.openapi.util.SystemInfo
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ProfilerRunnerTest {
  private val profile = object : RunProfile {
    override fun getName(): String = "app"
  }

  private fun checker(perf: Boolean, dtrace: Boolean) = object : ProfilerRunChecker {
    override fun isPerfProfilerCanBeUsed(): Boolean = perf
    override fun isDTraceProfilerCanBeUsed(): Boolean = dtrace
    override fun isProfilerCompatible(configuration: RunProfile): Boolean = true
  }

  @Test
  fun checkerAcceptsProfileWhenAnyProfilerCanBeUsed() {
    assertTrue(checker(perf = true, dtrace = false).canRun(profile))
    assertTrue(checker(perf = false, dtrace = true).canRun(profile))
    assertFalse(checker(perf = false, dtrace = false).canRun(profile))
  }

  @Test
  fun runnerTakesOnlyTheProfilerExecutorThroughTheRegisteredChecker() {
    startApplication(emptyList())
    val runner = ProfilerRunner()
    assertFalse(runner.canRun("Run", profile))
    // The registered checker offers perf on Linux.
    assertEquals(SystemInfo.isLinux || SystemInfo.isMac, runner.canRun("Profiler", profile))
  }
}
