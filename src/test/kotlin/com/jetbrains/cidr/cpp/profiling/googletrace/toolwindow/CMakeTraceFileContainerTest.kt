/*
 * Checks how getHostMachinePath resolves a trace path. An absolute path is kept as it is. A
 * relative path is placed under generatorDir when the container has an environment. A relative
 * path without an environment is resolved against the process's working directory.
 */
package com.jetbrains.cidr.cpp.profiling.googletrace.toolwindow

import com.intellij.idea.startApplication
import com.intellij.openapi.application.ApplicationManager
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.intellij.util.system.OS
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Path
import java.util.concurrent.Callable

class CMakeTraceFileContainerTest {
  @Test
  fun relativeTracePathLiesInTheGeneratorDirectoryOfItsEnvironment() {
    startApplication(emptyList())
    val copy = File("/tmp/copy.json")

    val absolute = CMakeTraceFileContainer(Path.of("/out/trace.json"), copy)
    val relative = CMakeTraceFileContainer(Path.of("trace.json"), copy).apply {
      // A CPPEnvironment over a toolchain for the current OS, together with generatorDir, is what
      // lets a relative path be placed under the generator directory.
      userObject = CPPEnvironment(CPPToolchains.Toolchain(OS.CURRENT))
      generatorDir = Path.of("/work/build")
    }
    val withoutEnvironment = CMakeTraceFileContainer(Path.of("trace.json"), copy)

    // the path may be computed off the event thread only
    val paths = ApplicationManager.getApplication().executeOnPooledThread(Callable {
      listOf(absolute, relative, withoutEnvironment).map { it.getHostMachinePath() }
    }).get()

    // For example, "trace.json" with generatorDir "/work/build" becomes "/work/build/trace.json".
    assertEquals(listOf(Path.of("/out/trace.json"), Path.of("/work/build/trace.json"), Path.of("trace.json").toAbsolutePath()), paths)
  }
}
