/*
 * Links a one-test CMake project, selects a run configuration for its app target and makes Debug
 * the active build profile. Then it runs CTestProjectTestsUpdater.execute and polls
 * modificationCount until the updater's work shows up. Afterwards CidrCTestProjectState must know
 * the test 'first' with its location in CMakeLists.txt, and the project must have gained the All
 * CTest configuration.
 */
package com.jetbrains.cidr.cpp.execution.testing.ctest

import com.intellij.execution.ExecutionTargetManager
import com.intellij.execution.RunManager
import com.intellij.idea.startApplication
import com.intellij.openapi.components.service
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfigurationType
import com.jetbrains.cidr.cpp.execution.CMakeBuildProfileExecutionTarget
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class CTestProjectTestsUpdaterTest {
  @Test
  fun startupListsTheTestsOfTheSelectedConfigurationAndAddsTheAllTestsConfiguration(@TempDir dir: Path) {
    Files.writeString(dir.resolve("CMakeLists.txt"),
                      "cmake_minimum_required(VERSION 3.14)\nproject(demo C)\nenable_testing()\nadd_executable(app main.c)\nadd_test(NAME first COMMAND app)\n")
    Files.writeString(dir.resolve("main.c"), "int main(void) { return 0; }\n")
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    CMakeWorkspace.getInstance(project).linkCMakeProject(dir.toFile())
    val runManager = RunManager.getInstance(project)
    val type = CMakeAppRunConfigurationType()
    // The selected configuration and the active Debug profile are set before execute, so the
    // updater has a configuration and a profile to list tests for.
    runManager.setSelectedConfiguration(runManager.createConfiguration(CMakeAppRunConfiguration(project, type, "app").apply { targetName = "app" }, type))
    ExecutionTargetManager.getInstance(project).setActiveTarget(CMakeBuildProfileExecutionTarget("Debug"))

    val updater = CTestProjectTestsUpdater()
    // Counter value before execute. The loop below polls until it changes after execute returns.
    val version = updater.modificationCount
    runBlocking { updater.execute(project) }
    val deadline = System.currentTimeMillis() + 60_000
    // Polls every 100 ms for up to 60 s. On timeout the loop simply ends, and the assertions below
    // report the failure.
    while (updater.modificationCount == version && System.currentTimeMillis() < deadline) Thread.sleep(100)

    val first = project.service<CidrCTestProjectState>().geTestInfo("first")
    assertEquals(dir.resolve("CMakeLists.txt"), first?.location?.filePath)
    // add_test is on the fifth line of the script, so the zero-based line is 4.
    assertEquals(4, first!!.location!!.line, "zero-based line of the add_test call")
    assertTrue(runManager.allConfigurationsList.any { it.name == "All CTest" }, runManager.allConfigurationsList.map { it.name }.toString())
  }
}
