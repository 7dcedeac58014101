/*
 * Tests how the coverage tool finder picks an executable: a versioned name searched under the
 * given directory, the plain name, a user path, or none.
 */
package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.openapi.util.Version
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class CoverageToolFinderTest {
  /**
   * Each tool is a shell script marked executable.
   */
  private fun tool(dir: File, name: String) = File(dir, name).apply { writeText("#!/bin/sh\n"); setExecutable(true) }

  @Test
  fun versionedToolBesideTheCompilerWins(@TempDir dir: File) {
    tool(dir, "g18cov")
    // Version 12.2.0 gives the name g18cov-12 from its major number, found in the bin subdirectory
    // ahead of the plain g18cov.
    val versioned = tool(File(dir, "bin").apply { mkdirs() }, "g18cov-12")
    val finder = CoverageToolFinder("g18cov", Version(12, 2, 0), null, dir.path, CidrToolEnvironment())
    assertEquals(versioned.path, finder.commandLine!!.exePath)
    // without a preferred version only the plain name is looked for
    assertEquals(File(dir, "g18cov").path, CoverageToolFinder("g18cov", null, "", dir.path, CidrToolEnvironment()).commandLine!!.exePath)
  }

  @Test
  fun userPathIsTakenUncheckedAndMissingToolGivesNull(@TempDir dir: File) {
    // The user path is returned even though no file exists there.
    assertEquals("/opt/none/gcov", CoverageToolFinder("gcov", null, "/opt/none/gcov", dir.path, CidrToolEnvironment()).commandLine!!.exePath)
    assertNull(CoverageToolFinder("g18-no-such-tool", Version(1, 0, 0), null, dir.path, CidrToolEnvironment()).commandLine)
  }
}
