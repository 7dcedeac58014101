/*
 * Tests the CMake build task runner. The first test needs no application. It checks that a build
 * task made with false becomes a clean of the same configuration followed by the task itself, and
 * that a task made with true stays alone. The second test starts the application, loads a Debug
 * profile into the workspace and generates a real CMake model for a one-file C project. It then
 * builds, cleans and builds a missing target through the project task runner and checks the
 * results and the product file.
 */
package com.jetbrains.cidr.cpp.execution.build.runners

import com.intellij.idea.startApplication
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.task.ProjectTask
import com.intellij.task.ProjectTaskContext
import com.intellij.task.TaskRunnerResults
import com.intellij.task.impl.ProjectModelBuildTaskImpl
import com.jetbrains.cidr.cpp.cmake.CMakeSettings
import com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration
import com.jetbrains.cidr.cpp.cmake.model.CMakeGenerator
import com.jetbrains.cidr.cpp.cmake.model.CMakeListener
import com.jetbrains.cidr.cpp.cmake.model.CMakeMessage
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.cpp.execution.CMakeExplicitTargetConfiguration
import com.jetbrains.cidr.execution.build.tasks.CidrCleanTask
import com.jetbrains.cidr.execution.build.tasks.CidrCleanTaskImpl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

class CMakeBuildTaskRunnerTest {
  @Test
  fun aFullBuildIsPrecededByACleanOfTheSameConfiguration() {
    // Only the configuration object matters here; the build directories are never created.
    val configuration = CMakeConfiguration("Debug", "Debug", File("build"), null, File("build"), CMakeConfiguration.TargetType.EXECUTABLE)
    val rebuild = ProjectModelBuildTaskImpl(configuration, false)
    val expanded = CMakeBuildTaskRunner.expandTask(rebuild)
    // The clean comes first and targets the very same configuration; the original task follows
    // unchanged.
    assertEquals(listOf<Any>(configuration, rebuild), listOf((expanded[0] as CidrCleanTask).buildConfiguration, expanded[1]))
    val build = ProjectModelBuildTaskImpl(configuration, true)
    // With true, the task comes back as a one-element list.
    assertEquals(listOf(build), CMakeBuildTaskRunner.expandTask(build))
  }

  @Test
  fun buildsAndCleansATargetWithTheCMakeOfItsProfile(@TempDir dir: Path) {
    startApplication(emptyList())
    val projectDir = Files.createDirectories(dir.resolve("hello"))
    Files.writeString(projectDir.resolve("CMakeLists.txt"),
                      "cmake_minimum_required(VERSION 3.10)\nproject(Hello C)\nadd_executable(hello main.c)\n")
    Files.writeString(projectDir.resolve("main.c"), "int main(void) { return 0; }\n")
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(projectDir)
    val buildDir = dir.resolve("build").toFile()
    // the workspace loads the profile with the default toolchain's environment
    CMakeSettings.getInstance(project).profiles = listOf(CMakeSettings.Profile("Debug"))
    // The reload creates the profile info whose environment is read next; the model generation
    // below needs that environment.
    CMakeWorkspace.getInstance(project).scheduleReload(false)
    val environment = CMakeWorkspace.getInstance(project).profileInfos.single().environment!!
    // Drops CMake's messages, since the test checks only results and files.
    val messages = object : CMakeListener {
      override fun message(message: CMakeMessage) {}
    }
    // One parameter set, for the Debug profile building into buildDir with the workspace's
    // environment; the other values are passed as they are.
    val parameters = listOf(CMakeGenerator.Parameters(1, "Debug", "Debug", buildDir, listOf(), true, emptyMap(), messages, environment))
    // Runs CMake to generate the model, whose only target has one build configuration, for Debug.
    val model = CMakeGenerator(project, projectDir.toFile(), parameters, null, Charsets.UTF_8).generate(null, EmptyProgressIndicator())
    val hello = model.targets.single().buildConfigurations.single()
    val runner = CMakeProjectTaskRunner()
    // Waits up to 120 seconds for the runner's result.
    fun run(task: ProjectTask) = runner.run(project, ProjectTaskContext(), task).blockingGet(120_000)

    assertEquals(TaskRunnerResults.SUCCESS, run(ProjectModelBuildTaskImpl(hello, true)))
    // The product file exists right after the build and is gone after the clean.
    assertTrue(hello.productFile!!.exists())
    assertEquals(TaskRunnerResults.SUCCESS, run(CidrCleanTaskImpl(hello)))
    assertFalse(hello.productFile!!.exists())
    // a target CMake does not know fails the build
    assertEquals(TaskRunnerResults.FAILURE, run(ProjectModelBuildTaskImpl(CMakeExplicitTargetConfiguration(hello, "missing"), true)))
  }
}
