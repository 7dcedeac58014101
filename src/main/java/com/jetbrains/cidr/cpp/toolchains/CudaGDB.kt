/*
 * Extends GDB handling for a CUDA debugger. The GDB version line is taken from the first output
 * line that matches the GDB version pattern. A CUDA version is read from the second line of the
 * cached version output.
 */
package com.jetbrains.cidr.cpp.toolchains

import com.intellij.openapi.util.Version
import com.jetbrains.cidr.ToolVersion
import com.jetbrains.cidr.execution.debugger.backend.gdb.GDBDriver
import org.jetbrains.annotations.Nls
import java.io.File
import java.util.regex.Pattern

class CudaGDB(env: CPPEnvironment, executable: File) : GDB(executable, env) {

  override fun extractGdbVersionLine(stdout: String): String? {
    return stdout.lines()
      .firstOrNull { it.matches(GDBDriver.VERSION_PATTERN.toRegex()) }
  }

  fun readCudaVersion(): ToolVersion? {
    val output = gdbVersionOutput ?: return null
    val lines = output.lines()
    // Output with fewer than two lines yields null.
    val displayVersion = lines.getOrNull(1) ?: return null

    return parseCudaVersion(displayVersion)
  }

  companion object {
    /**
     * Captures the leading major.minor, so "11.4.1 ..." parses as 11.4.
     */
    private val VERSION_PATTERNS = arrayOf(Pattern.compile("^(\\d+\\.\\d+)"))

    fun parseCudaVersion(displayVersion: String): ToolVersion {
      return ToolVersion.parse(displayVersion, VERSION_PATTERNS)
    }

    private val MIN_VERSION = Version(10, 0, -1)

    private val MAX_VERSION = Version(11, 7, -1)

    /**
     * Delegates the supported-range check to the shared utility, using the bounds 10.0 and 11.7.
     */
    fun checkVersion(version: ToolVersion): @Nls String? {
      return CPPToolchainsUtil.checkVersion(MIN_VERSION, MAX_VERSION, version)
    }
  }
}
