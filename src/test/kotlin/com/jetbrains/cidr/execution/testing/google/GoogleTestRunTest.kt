/*
 * Runs a CMake test configuration end to end. A small C program prints text in the Google Test
 * console format, the project is opened and the target built, and the configuration runs in the
 * IDE so that the printed result tree can be checked. The program ignores any filter and always
 * prints the same two-test run, so this checks how the output is read, not which tests are
 * selected. The application is started before the project is opened, and the target is built
 * before the configuration is added and run.
 */
package com.jetbrains.cidr.execution.testing.google

import com.intellij.execution.RunManager
import com.intellij.idea.openProject
import com.intellij.idea.runConfiguration
import com.intellij.idea.startApplication
import com.intellij.util.Function
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfigurationType
import com.jetbrains.cidr.cpp.execution.testing.CMakeTestRunConfiguration
import com.jetbrains.cidr.cpp.execution.testing.ctest.printedBy
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.writeText

/** A CMake test configuration with Google Test data runs its target, and the output makes the tree. */
class GoogleTestRunTest {
  @Test
  fun `the program's output becomes the tree`(@TempDir dir: Path) {
    // The project declares only the C language, so only a C compiler is needed to build the
    // target.
    dir.resolve("CMakeLists.txt").writeText("cmake_minimum_required(VERSION 3.10)\nproject(p C)\nadd_executable(gt gt.c)\n")
    // The program prints its first argument, then a run in which Adds passes and Divides fails,
    // and returns 1.
    dir.resolve("gt.c").writeText("""
      #include <stdio.h>
      int main(int argc, char **argv) {
        printf("args: %s\n", argc > 1 ? argv[1] : "");
        printf("[==========] Running 2 tests from 1 test suite.\n[----------] 2 tests from MathTest\n");
        printf("[ RUN      ] MathTest.Adds\n[       OK ] MathTest.Adds (0 ms)\n");
        printf("[ RUN      ] MathTest.Divides\ngt.cc:9: Failure\n[  FAILED  ] MathTest.Divides (1 ms)\n");
        printf("[----------] 2 tests from MathTest (1 ms total)\n\n[==========] 2 tests from 1 test suite ran. (1 ms total)\n");
        printf("[  PASSED  ] 1 test.\n[  FAILED  ] 1 test, listed below:\n[  FAILED  ] MathTest.Divides\n\n 1 FAILED TEST\n");
        return 1;
      }
    """.trimIndent())
    startApplication(emptyList())
    val project = openProject(dir)
    // waitFor blocks until the build process ends, and inheritIO sends the build's output to this
    // test's own console.
    ProcessBuilder("cmake", "--build", dir.resolve("cmake-build-debug").toString()).inheritIO().start().waitFor()
    val factory = CMakeAppRunConfigurationType.getInstance().configurationFactories[0]
    // The Function gives the configuration Google Test data, so its output is read as Google Test
    // output.
    val configuration = CMakeTestRunConfiguration(project, factory, "MathTest", Function { CidrGoogleTestRunConfigurationData(it) })
    configuration.targetName = "gt"
    RunManager.getInstance(project).addConfiguration(RunManager.getInstance(project).createConfiguration(configuration, factory))

    var exitCode: Int? = null
    // printedBy collects what is printed while the block runs, and the exit code is captured from
    // inside the block.
    val printed = printedBy { exitCode = runConfiguration(project, "MathTest", "Run") }

    // The exit code 1 is main's return value. The suite reads failed because one of its tests
    // failed, and its tests are indented under it.
    assertEquals(1, exitCode)
    assertTrue(printed.contains("\n  MathTest: failed\n    Adds: passed\n    Divides: failed\n"), printed)
  }
}
