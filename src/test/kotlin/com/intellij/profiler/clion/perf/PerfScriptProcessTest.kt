/*
 * Runs `PerfScriptProcess.execute` against a shell script placed at the configured perf path. The
 * script answers `--version` with a chosen version, saves any other arguments it gets, and prints
 * one sample. The tests compare the saved arguments with what each perf version should get and
 * count the samples handed to the callback.
 */
package com.intellij.profiler.clion.perf

import com.intellij.idea.startApplication
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.profiler.clion.CPPProfilerSettings
import com.intellij.profiler.dtrace.SimpleProfilerSettingsState
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class PerfScriptProcessTest {
  /** A stand-in perf that reports a version, records its arguments and prints one sample. */
  private fun fakePerf(dir: File, version: String): File = File(dir, "perf").apply {
    writeText("""
      #!/bin/sh
      if [ "${'$'}1" = "--version" ]; then echo "perf version $version"; exit 0; fi
      echo "${'$'}@" > "${dir.path}/args"
      printf 'main 42\n  4005d0 compute(int) (/tmp/app)\n  /src/app.cpp:7\n'
    """.trimIndent() + "\n")
    // It is started as the perf binary, so it must be executable.
    setExecutable(true)
  }

  private fun run(dir: File, version: String, withNavigation: Boolean): List<PerfSample> {
    startApplication(emptyList())
    CPPProfilerSettings.instance.loadState(SimpleProfilerSettingsState(fakePerf(dir, version).path, 1000, dir.path))
    // An empty data file is enough because the script never reads it.
    val data = File(dir, "perf.data").apply { writeText("") }
    val samples = mutableListOf<PerfSample>()
    PerfScriptProcess.execute(data.path, withNavigation, { samples.add(it) }, EmptyProgressIndicator())
    return samples
  }

  @Test
  fun scriptWithSourceLinesOnNewPerf(@TempDir dir: File) {
    val samples = run(dir, "5.10.0", true)
    // Version 5.10 with navigation requested gets source lines, full source paths and --no-inline.
    assertEquals("script --fields comm,tid,ip,sym,dso,srcline --full-source-path --no-inline -i ${dir.path}/perf.data",
                 File(dir, "args").readText().trim())
    // the last sample has no header after it; it is emitted when perf ends
    assertEquals(1, samples.size)
    assertEquals("compute(int)", samples[0].frames.single().function)
    assertEquals(PerfSourceFileLineData("/src/app.cpp", 6), samples[0].frames.single().mySourceFileLineData)
  }

  @Test
  fun olderPerfRunsWithoutNoInlineAndPerf3SkipsNavigation(@TempDir dir: File) {
    run(dir, "4.19.0", false)
    // Without navigation the srcline field is left out, and 4.19 gets no --no-inline.
    assertEquals("script --fields comm,tid,ip,sym,dso -i ${dir.path}/perf.data", File(dir, "args").readText().trim())
    // With version 3.16 no sample reaches the callback, even though the script prints one.
    assertTrue(run(dir, "3.16.0", true).isEmpty())
  }
}
