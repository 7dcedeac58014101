package com.intellij.profiler.clion

import com.intellij.execution.configurations.RunProfile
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
  fun runnerTakesOnlyTheProfilerExecutorAndNeedsARegisteredChecker() {
    val runner = ProfilerRunner()
    assertFalse(runner.canRun("Run", profile))
    // No checker is registered outside a running IDE, so even the Profiler executor is refused.
    assertFalse(runner.canRun("Profiler", profile))
  }
}
