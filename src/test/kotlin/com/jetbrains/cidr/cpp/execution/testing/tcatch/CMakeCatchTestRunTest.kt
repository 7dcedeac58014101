package com.jetbrains.cidr.cpp.execution.testing.tcatch

import com.intellij.execution.RunManager
import com.intellij.idea.openProject
import com.intellij.idea.runConfiguration
import com.intellij.idea.startApplication
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.writeText

/** A target whose sources use Catch gets a Catch test configuration, which runs its target's tests. */
class CMakeCatchTestRunTest {
  @Test
  fun `the Catch target's configuration runs its tests`(@TempDir dir: Path) {
    dir.resolve("CMakeLists.txt").writeText("cmake_minimum_required(VERSION 3.10)\nproject(p CXX)\nadd_executable(tests tests.cpp)\n")
    dir.resolve("catch.hpp").writeText("#define TEST_CASE(name) static int run() { return 3; }\n")
    dir.resolve("tests.cpp").writeText("#include \"catch.hpp\"\nTEST_CASE(\"adds\")\nint main(int argc, char **) { return argc > 1 ? 1 : run(); }\n")
    startApplication(emptyList())
    val project = openProject(dir)
    ProcessBuilder("cmake", "--build", dir.resolve("cmake-build-debug").toString()).inheritIO().start().waitFor()
    val settings = RunManager.getInstance(project).findConfigurationByName("tests")!!
    assertSame(CMakeCatchTestRunConfigurationType.getInstance(), settings.type)
    assertEquals(3, runConfiguration(project, "tests", "Run"), "with no test chosen, all run")
  }
}
