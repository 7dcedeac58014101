/*
 * Checks that the CMake target macros read their values from the data context. When an execution
 * environment is present, they take the run configuration's target and the profile of the
 * environment's build-profile target. Without one, they fall back to the project's active
 * execution target. The test builds a two-profile model by hand, installs it as the workspace's
 * model targets, and then expands the macros against two different contexts.
 */
package com.jetbrains.cidr.cpp.cmake

import com.intellij.execution.ExecutionTargetManager
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.runners.ExecutionEnvironmentBuilder
import com.intellij.idea.startApplication
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.ExecutionDataKeys
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration
import com.jetbrains.cidr.cpp.cmake.model.CMakeTarget
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.cpp.execution.CMakeBuildProfileExecutionTarget
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path

class CMakeTargetMacroTest {
  @Test
  fun `target macros expand from the run's target in the run's build profile, else the selected one`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // Each profile gets its own build directory: Release maps to cmake-build-release, with the
    // product file app inside it, and the expected Release path in the first assertion depends on
    // this naming.
    val configurations = listOf("Debug", "Release").map {
      val buildDir = File(dir.toFile(), "cmake-build-" + it.lowercase())
      CMakeConfiguration(it, it, buildDir, File(buildDir, "app"), buildDir, CMakeConfiguration.TargetType.EXECUTABLE)
    }
    // initTarget is called on every configuration so that each one refers back to the shared
    // target before the target is handed to the workspace.
    val target = CMakeTarget("demo", "app", configurations).also { t -> configurations.forEach { it.initTarget(t) } }
    CMakeWorkspace.getInstance(project).modelTargets = listOf(target)
    val run = CMakeAppRunConfiguration(project, null, "app").apply { targetName = "app" }
    // The environment carries Release as its execution target, so macros expanded in inRun pick
    // the Release configuration even though no target is active in the project yet.
    val environment = ExecutionEnvironmentBuilder(project, DefaultRunExecutor.getRunExecutorInstance())
      .runProfile(run).target(CMakeBuildProfileExecutionTarget("Release")).build()
    val inRun = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project).add(ExecutionDataKeys.EXECUTION_ENVIRONMENT, environment).build()

    // The local product macro returns the file under the Release build directory on this machine.
    assertEquals(listOf("app", "Release", File(dir.toFile(), "cmake-build-release/app").path),
                 listOf(CMakeTargetNameMacro().expand(inRun), CMakeProfileNameMacro().expand(inRun), CMakeProductLocalFileMacro().expand(inRun)))

    // The product file macro gives the path the run environment sees; the local one stays local.
    configurations[1].macroContext = CMakeConfiguration.MacroContext("/env/cmake-build-release/app")
    assertEquals("/env/cmake-build-release/app", CMakeProductFileMacro().expand(inRun))

    // This context has the run profile but no execution environment, so the build profile must
    // come from the project's active execution target instead.
    val outsideRun = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project).add(LangDataKeys.RUN_PROFILE, run).build()
    // With no active target set, the profile macro yields an empty string rather than failing.
    assertEquals("", CMakeProfileNameMacro().expand(outsideRun), "no build profile selected")
    // Once Debug is made the active target, the same context expands to Debug.
    ExecutionTargetManager.getInstance(project).setActiveTarget(CMakeBuildProfileExecutionTarget("Debug"))
    assertEquals("Debug", CMakeProfileNameMacro().expand(outsideRun))
  }
}
