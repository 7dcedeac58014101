/*
 * Checks run configurations of the external type against the targets kept by
 * CLionExternalBuildManager. In the first test, two run configurations point at two targets, and
 * then the manager's target list is replaced by one where the first target has a new name but the
 * same id. The configuration that pointed at it is expected to follow the target, while the other
 * one stays as it was. In the second test, a before-run build task is offered only to external run
 * configurations. A run with no target reports a problem and the task returns false.
 */
package com.jetbrains.cidr.cpp.execution.external.run

import com.intellij.execution.BeforeRunTaskProvider
import com.intellij.execution.RunManager
import com.intellij.execution.configurations.ConfigurationTypeUtil
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.idea.startApplication
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalBuildConfiguration
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalBuildManager
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalBuildTarget
import com.jetbrains.cidr.execution.BuildConfigurationProblems
import com.jetbrains.cidr.execution.BuildTargetAndConfigurationData
import com.jetbrains.cidr.execution.BuildTargetData
import com.jetbrains.cidr.execution.ExecutableData
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class CLionExternalRunConfigurationTest {
  @Test
  fun `a renamed external target is followed by the run configurations that build it`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val manager = CLionExternalBuildManager.getInstance(project)
    val debug = CLionExternalBuildConfiguration("Debug", null, null, null)
    val release = CLionExternalBuildConfiguration("Release", null, null, null)
    // Release comes before Debug in app's list, which matters once the run no longer names a
    // configuration after the rename.
    val app = CLionExternalBuildTarget("app", project.name, listOf(release, debug), null)
    val other = CLionExternalBuildTarget("other", project.name, listOf(debug), null)
    manager.targets = listOf(app, other)
    val type = ConfigurationTypeUtil.findConfigurationType(CLionExternalRunConfigurationType::class.java)
    val runManager = RunManager.getInstance(project)
    // Creates the settings, adds them to the RunManager so the rename can find them, and points
    // both the build target and the executable at the given target with the Debug configuration.
    fun add(target: CLionExternalBuildTarget) =
      (runManager.createConfiguration(target.name, type.configurationFactories.single()).also { runManager.addConfiguration(it) }
        .configuration as CLionExternalRunConfiguration).apply {
        targetAndConfigurationData = BuildTargetAndConfigurationData(target, debug)
        executableData = ExecutableData(BuildTargetData(target))
      }
    val appRun = add(app)
    val otherRun = add(other)
    // Before the rename, the run resolves to exactly the Debug configuration it names.
    assertEquals(debug, appRun.getBuildConfiguration(BuildConfigurationProblems(), false))

    // The replacement target reuses app.id under the name "tool", so the manager treats it as a
    // rename of app, not as a removal plus an addition.
    manager.targets = listOf(CLionExternalBuildTarget("tool", project.name, listOf(release, debug), null, app.id), other)

    // The configuration follows the new name and falls back to the target's default configuration.
    assertEquals(BuildTargetAndConfigurationData(BuildTargetData(project.name, "tool"), "Release"), appRun.targetAndConfigurationData)
    assertEquals(ExecutableData(BuildTargetData(project.name, "tool")), appRun.executableData)
    assertEquals(release, appRun.getBuildConfiguration(BuildConfigurationProblems(), false))
    // other is unchanged in the new list, so its run still points at the target as it was.
    assertEquals(BuildTargetData(other), otherRun.targetAndConfigurationData!!.target)
  }

  @Test
  fun `the build before run is offered to external runs only and stops a run with no target`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // single fails unless exactly one registered before-run provider is of this class.
    val provider = BeforeRunTaskProvider.EP_NAME.extensionList.single { it is CLionExternalBuildBeforeRunTaskProvider }
    val type = ConfigurationTypeUtil.findConfigurationType(CLionExternalRunConfigurationType::class.java)
    // A template configuration has no target selected, which is the case this test checks.
    val run = type.configurationFactories.single().createTemplateConfiguration(project) as CLionExternalRunConfiguration

    // For an external run, the provider creates a task that is already enabled.
    assertTrue(provider.createTask(run)!!.isEnabled)
    // A CMake application configuration gets no task, so the build step is offered to external
    // runs only.
    assertNull(provider.createTask(CMakeAppRunConfiguration(project, null, "app")))

    val problems = BuildConfigurationProblems()
    // With no target, no build configuration is found, and the reason is added to the problems
    // object passed in.
    assertNull(run.getBuildConfiguration(problems, false))
    assertEquals(listOf("Target is not selected"), problems.problems)
    // executeTask returns false for the run with no target, and a false result stops the run.
    assertFalse(provider.executeTask(DataContext.EMPTY_CONTEXT, run, ExecutionEnvironment(project), provider.createTask(run)!!))
  }
}
