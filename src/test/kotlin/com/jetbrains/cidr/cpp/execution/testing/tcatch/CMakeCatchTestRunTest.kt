/*
 * Runs CMake projects end to end through runConfiguration, checking exit codes and the test tree
 * that printedBy captures. The first test uses a hand-written catch.hpp and a main that prints
 * TeamCity service messages itself, so no real Catch library is involved. The second test writes
 * shared run configuration XML files under .idea/runConfigurations before the project opens. It
 * then checks that each invalid configuration is refused with its own error message.
 */
package com.jetbrains.cidr.cpp.execution.testing.tcatch

import com.intellij.execution.RunManager
import com.intellij.idea.openProject
import com.intellij.idea.runConfiguration
import com.intellij.idea.startApplication
import com.jetbrains.cidr.cpp.execution.testing.CMakeTestRunConfiguration
import com.jetbrains.cidr.cpp.execution.testing.ctest.printedBy
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText

/** A target whose sources use Catch gets a Catch test configuration, which runs its tests; the messages of Catch's TeamCity reporter make the tree. */
class CMakeCatchTestRunTest {
  @Test
  fun `the Catch target's configuration runs its tests and shows their tree`(@TempDir dir: Path) {
    dir.resolve("CMakeLists.txt").writeText("cmake_minimum_required(VERSION 3.10)\nproject(p CXX)\nadd_executable(tests tests.cpp)\n")
    // TEST_CASE(name) expands to a function that returns name, so TEST_CASE("adds") defines run()
    // returning "adds".
    dir.resolve("catch.hpp").writeText("#include <cstdio>\n#define TEST_CASE(name) static const char *run() { return name; }\n")
    // main returns 3 unless given at least two arguments. With them, it prints a passing 'adds'
    // and a failing 'divides' inside suite 'tests', then returns 1.
    dir.resolve("tests.cpp").writeText("""
      #include "catch.hpp"
      TEST_CASE("adds")
      int main(int argc, char **) {
        if (argc < 3) return 3;
        std::printf("##teamcity[testSuiteStarted name='tests']\n##teamcity[testStarted name='%s']\n##teamcity[testFinished name='%s']\n", run(), run());
        std::printf("##teamcity[testStarted name='divides']\n##teamcity[testFailed name='divides' message='1 == 2']\n##teamcity[testFinished name='divides']\n");
        return 1;
      }
    """.trimIndent())
    startApplication(emptyList())
    val project = openProject(dir)
    // Builds the cmake-build-debug directory so the tests executable exists before the runs. The
    // build's exit status is not checked.
    ProcessBuilder("cmake", "--build", dir.resolve("cmake-build-debug").toString()).inheritIO().start().waitFor()
    val settings = RunManager.getInstance(project).findConfigurationByName("tests")!!
    assertSame(CMakeCatchTestRunConfigurationType.getInstance(), settings.type)
    // With no program arguments, main returns 3, and runConfiguration passes that exit code back.
    assertEquals(3, runConfiguration(project, "tests", "Run"), "with no test chosen, all run")

    (settings.configuration as CMakeTestRunConfiguration).programParameters = "-r teamcity"
    // '-r teamcity' gives argc 3, so the messages are printed. The suite 'tests' is shown as
    // failed because 'divides' failed.
    val printed = printedBy { runConfiguration(project, "tests", "Run") }
    assertTrue(printed.contains("\n  tests: failed\n    adds: passed\n    divides: failed\n"), printed)
  }

  @Test
  fun `a shared test configuration naming a suite not found, or no target, or a target its build system lacks, is refused and runs nothing`(@TempDir dir: Path) {
    dir.resolve("CMakeLists.txt").writeText("cmake_minimum_required(VERSION 3.10)\nproject(p CXX)\nadd_executable(tests tests.cpp)\n")
    dir.resolve("tests.cpp").writeText("int main() { return 0; }\n")
    val shared = dir.resolve(".idea/runConfigurations").createDirectories()
    // Names project p, target tests and the Debug profile. nosuite and xcode use these attributes;
    // notarget does not.
    val target = "PROJECT_NAME=\"p\" TARGET_NAME=\"tests\" CONFIG_NAME=\"Debug\""
    // nosuite is a Catch configuration naming suite 'nosuch'. notarget names no target. xcode uses
    // the OCGoogleTestRunConfigurationType type on the same target.
    for ((name, attributes) in listOf("nosuite" to "type=\"CMakeCatchTestRunConfiguration\" TEST_CLASS=\"nosuch\" $target",
                                      "notarget" to "type=\"CMakeCatchTestRunConfiguration\"",
                                      "xcode" to "type=\"OCGoogleTestRunConfigurationType\" $target")) {
      shared.resolve("$name.xml").writeText("<component name=\"ProjectRunConfigurationManager\"><configuration name=\"$name\" $attributes/></component>")
    }
    startApplication(emptyList())
    val project = openProject(dir)
    // runConfiguration returns null for each refused configuration. The three refusal messages are
    // captured together.
    val printed = printedBy {
      assertNull(runConfiguration(project, "nosuite", "Run"))
      assertNull(runConfiguration(project, "notarget", "Run"))
      assertNull(runConfiguration(project, "xcode", "Run"))
    }
    assertTrue(printed.contains("Error in 'nosuite': Test suite 'nosuch' is not found\n"), printed)
    // With no target given, the message shows an empty target name.
    assertTrue(printed.contains("Cannot run 'notarget': Target '' has no executable to run for the active profile\n"), printed)
    assertTrue(printed.contains("Error in 'xcode': <html>Target 'p | tests' is not found</html>\n"), printed)
  }
}
