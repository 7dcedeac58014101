/*
 * printedBy captures standard output while a block runs; the Catch run test uses it too. The test
 * writes a CMake project with one test that exits 0 and one that exits 1, and opens it. It waits
 * for the All CTest configuration to appear, runs it, then checks ctest's exit code and the test
 * tree printed to stdout.
 */
package com.jetbrains.cidr.cpp.execution.testing.ctest

import com.intellij.execution.RunManager
import com.intellij.idea.openProject
import com.intellij.idea.runConfiguration
import com.intellij.idea.startApplication
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import kotlin.io.path.writeText

/** Prints of [block] on the standard output. */
fun printedBy(block: () -> Unit): String {
  val out = System.out
  val buffer = ByteArrayOutputStream()
  // The autoflushing stream sends output into buffer as it is printed. The original stream is
  // restored in finally even when block throws.
  System.setOut(PrintStream(buffer, true))
  try {
    block()
  }
  finally {
    System.setOut(out)
  }
  // The captured text is echoed to the restored stdout so it still shows in the test log.
  return buffer.toString().also { print(it) }
}

/** The All CTest configuration builds all targets, runs ctest in the build, and the test tree shows each test's result. */
class CTestRunTest {
  @Test
  fun `ctest runs the tests and the tree shows one passed and one failed`(@TempDir dir: Path) {
    dir.resolve("CMakeLists.txt").writeText("cmake_minimum_required(VERSION 3.14)\nproject(p C)\nenable_testing()\n" +
                                            "add_executable(ok ok.c)\nadd_executable(bad bad.c)\n" +
                                            "add_test(NAME passes COMMAND ok)\nadd_test(NAME fails COMMAND bad)\n")
    dir.resolve("ok.c").writeText("int main(void) { return 0; }\n")
    dir.resolve("bad.c").writeText("int main(void) { return 1; }\n")
    startApplication(emptyList())
    val project = openProject(dir)
    val deadline = System.currentTimeMillis() + 60_000
    // The configuration appears some time after the project opens. The loop polls every 100 ms and
    // ends after 60 s without failing by itself.
    while (RunManager.getInstance(project).findConfigurationByName("All CTest") == null && System.currentTimeMillis() < deadline) Thread.sleep(100)

    var exitCode: Int? = null
    val printed = printedBy { exitCode = runConfiguration(project, "All CTest", "Run") }

    // ctest exits with 8 when any test fails.
    assertEquals(8, exitCode, "ctest's exit code when a test fails")
    assertTrue(printed.contains("\n  passes: passed\n  fails: failed\n"), printed)
  }
}
