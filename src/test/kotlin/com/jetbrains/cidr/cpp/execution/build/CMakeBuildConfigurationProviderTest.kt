/*
 * Runs the Build action on a real CMake project with two executables and checks that only the
 * target of the selected run configuration is built into cmake-build-debug. It relies on opening
 * the project to create a run configuration named after target two.
 */
package com.jetbrains.cidr.cpp.execution.build

import com.intellij.execution.RunManager
import com.intellij.idea.openProject
import com.intellij.idea.performAction
import com.intellij.idea.startApplication
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.writeText

/** The Build action builds the CMake target of the selected run configuration, and no other. */
class CMakeBuildConfigurationProviderTest {
  @Test
  fun `the build action builds the selected target`(@TempDir dir: Path) {
    dir.resolve("CMakeLists.txt").writeText("cmake_minimum_required(VERSION 3.10)\nproject(p C)\nadd_executable(one one.c)\nadd_executable(two two.c)\n")
    dir.resolve("one.c").writeText("int main(void) { return 0; }\n")
    dir.resolve("two.c").writeText("int main(void) { return 0; }\n")
    startApplication(emptyList())
    val project = openProject(dir)
    val runManager = RunManager.getInstance(project)
    runManager.selectedConfiguration = runManager.findConfigurationByName("two")

    // No file is passed. True shows only that the action was performed, not that the build has
    // ended.
    assertTrue(performAction("Cidr.BuildTarget", project, null))
    // the build runs in the background
    val deadline = System.currentTimeMillis() + 60_000
    // Polls every 100 ms for two's binary, for up to 60 seconds; the asserts after the loop decide
    // the outcome either way.
    while (!dir.resolve("cmake-build-debug/two").exists() && System.currentTimeMillis() < deadline) Thread.sleep(100)
    assertTrue(dir.resolve("cmake-build-debug/two").exists())
    // one was not built, so the action did not build the whole project.
    assertFalse(dir.resolve("cmake-build-debug/one").exists())
  }
}
