/*
 * Checks that the launcher of a CMake application run takes the executable from the target's
 * configuration for the active profile and pairs it with that profile's toolchain environment. The
 * launcher is obtained the way a run obtains it, from the run configuration's command-line state.
 * Before the profile is loaded into the workspace, the lookup fails with a message naming the
 * target. After a reload, it returns the product file and the environment the workspace recorded.
 */
package com.jetbrains.cidr.cpp.execution

import com.intellij.execution.ExecutionException
import com.intellij.execution.ExecutionTargetManager
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.runners.ExecutionEnvironmentBuilder
import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.cpp.cmake.CMakeSettings
import com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration
import com.jetbrains.cidr.cpp.cmake.model.CMakeTarget
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.execution.CidrCommandLineState
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path

class CMakeLauncherTest {
  @Test
  fun runsTheTargetsFileOfTheActiveProfileInThatProfilesEnvironment(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val buildDir = File(dir.toFile(), "cmake-build-release")
    val release = CMakeConfiguration("Release", "Release", buildDir, File(buildDir, "app"), buildDir, CMakeConfiguration.TargetType.EXECUTABLE)
    val workspace = CMakeWorkspace.getInstance(project)
    workspace.modelTargets = listOf(CMakeTarget("demo", "app", listOf(release)).also { release.initTarget(it) })
    // Makes Release the active execution target, so the launcher looks for app's Release
    // configuration.
    ExecutionTargetManager.getInstance(project).setActiveTarget(CMakeBuildProfileExecutionTarget("Release"))
    val run = CMakeAppRunConfiguration(project, null, "app").apply { targetName = "app" }
    val environment = ExecutionEnvironmentBuilder(project, DefaultRunExecutor.getRunExecutorInstance()).runProfile(run).build()
    // The test expects this run's state to be a CidrCommandLineState whose launcher is a
    // CMakeLauncher; either cast fails the test otherwise.
    val launcher = (run.getState(environment.executor, environment) as CidrCommandLineState).launcher as CMakeLauncher

    // the profile is not loaded yet: the launch names the target it cannot set up
    val notLoaded = assertThrows(ExecutionException::class.java) { launcher.getRunFileAndEnvironment() }
    assertEquals("No toolchain environment for the CMake profile of target 'app'", notLoaded.message)

    // loaded with the default toolchain's environment
    CMakeSettings.getInstance(project).profiles = listOf(CMakeSettings.Profile("Release"))
    // profileInfos is read right after, so the test relies on the reload having finished when this
    // call returns.
    workspace.scheduleReload(false)
    val toolchainEnvironment = workspace.profileInfos.single().environment!!
    // The expected environment is the one the workspace holds, compared together with the product
    // file in the Release build directory.
    assertEquals(Pair(File(buildDir, "app"), toolchainEnvironment), launcher.getRunFileAndEnvironment())
  }
}
