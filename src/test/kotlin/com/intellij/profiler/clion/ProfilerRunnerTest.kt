/*
 * Checks when a run profile can be profiled. `ProfilerRunChecker.canRun` accepts a profile when
 * perf or DTrace is usable and the profile is compatible, and `ProfilerRunner` answers only for
 * the "Profiler" executor. The last test runs a real CMake project under the profiler with a perf
 * path that does not exist, and expects the run to stop with a settings error instead of an exit
 * code.
 */
package com.intellij.profiler.clion

import com.intellij.execution.configurations.RunProfile
import com.intellij.idea.openProject
import com.intellij.idea.runConfiguration
import com.intellij.idea.startApplication
import com.intellij.openapi.util.SystemInfo
import com.jetbrains.cidr.cpp.execution.testing.ctest.printedBy
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.writeText

class ProfilerRunnerTest {
  /**
   * Minimal profile; its name appears in the error message checked in the last test.
   */
  private val profile = object : RunProfile {
    override fun getName(): String = "app"
  }

  /**
   * Checker with fixed answers and compatibility always true, so only the two tool flags decide
   * canRun.
   */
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

  @Test
  fun aProfilerRunGetsItsStateStartedAndStopsAtThePerfSettingsError(@TempDir dir: Path) {
    assumeTrue(SystemInfo.isLinux)
    dir.resolve("CMakeLists.txt").writeText("cmake_minimum_required(VERSION 3.10)\nproject(p C)\nadd_executable(app main.c)\n")
    dir.resolve("main.c").writeText("int main(void) { return 0; }\n")
    startApplication(emptyList())
    val project = openProject(dir)
    // Points perf at a missing file in the temp directory so the run fails before anything is
    // launched.
    CPPProfilerSettings.instance.state.executablePath = dir.resolve("no-perf").toString()

    // Starts non-null so that assertNull proves the run reported no exit code at all.
    var exitCode: Int? = 0
    // printedBy captures what is printed while the configuration runs.
    val printed = printedBy { exitCode = runConfiguration(project, "app", "Profiler") }
    assertNull(exitCode)
    assertTrue(printed.contains("Cannot run 'app': Perf executable is not found: $dir/no-perf"), printed)
  }
}
