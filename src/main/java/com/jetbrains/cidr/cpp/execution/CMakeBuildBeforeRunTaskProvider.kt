package com.jetbrains.cidr.cpp.execution

import com.intellij.execution.BeforeRunTask
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.impl.ExecutionManagerImpl
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.task.ProjectTaskContext
import com.jetbrains.cidr.cpp.execution.testing.CMakeTestRunConfiguration
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.intellij.task.ProjectTaskManager
import com.jetbrains.cidr.cpp.makefile.execution.compound.CLionNativeAppRunConfiguration
import com.jetbrains.cidr.execution.BuildConfigurationProblems
import com.jetbrains.cidr.execution.CidrBuildBeforeRunTaskProvider
import com.jetbrains.cidr.execution.CidrBuildConfiguration
import java.util.concurrent.CompletableFuture

/**
 * The build step of CMake application configurations: builds the configuration's target (every
 * target when it builds all) in the profile of the execution target, and stops the run when the
 * build fails. A Makefile or Meson application configuration builds its target's build configuration.
 */
class CMakeBuildBeforeRunTaskProvider : CidrBuildBeforeRunTaskProvider() {
  override fun createTask(runConfiguration: RunConfiguration): BeforeRunTask<*>? =
    if (runConfiguration is CMakeAppRunConfiguration || runConfiguration is CLionNativeAppRunConfiguration) super.createTask(runConfiguration) else null

  override fun canExecuteTask(configuration: RunConfiguration, task: BeforeRunTask<*>): Boolean =
    configuration is CMakeAppRunConfiguration || configuration is CLionNativeAppRunConfiguration

  override fun executeTask(context: DataContext, configuration: RunConfiguration, environment: ExecutionEnvironment,
                           task: BeforeRunTask<*>): Boolean {
    if (configuration is CLionNativeAppRunConfiguration)
      return build(configuration, environment, configuration.getBuildConfiguration(BuildConfigurationProblems(), false) ?: return false)
    val cmakeConfiguration = configuration as CMakeAppRunConfiguration
    val ownConfiguration = cmakeConfiguration.getBuildAndRunConfigurations(environment.executionTarget)?.buildConfiguration
    // a test configuration with no target of its own (All CTest) builds all targets of the profile
    val buildConfiguration = ownConfiguration ?: CMakeWorkspace.getInstance(configuration.project).modelTargets
      .firstNotNullOfOrNull { it.findConfiguration(environment.executionTarget.displayName) }
      ?.takeIf { configuration is CMakeTestRunConfiguration } ?: return configuration is CMakeTestRunConfiguration
    return build(configuration, environment, if (cmakeConfiguration.isBuildAllTargets || ownConfiguration == null)
                                               CMakeExplicitTargetConfiguration(buildConfiguration, "all")
                                             else buildConfiguration)
  }

  private fun build(configuration: RunConfiguration, environment: ExecutionEnvironment, buildConfiguration: CidrBuildConfiguration): Boolean {
    val taskManager = ProjectTaskManager.getInstance(configuration.project)
    val buildTask = taskManager.createBuildTask(true, buildConfiguration)
    val result = CompletableFuture<Boolean>()
    taskManager.run(ProjectTaskContext(ExecutionManagerImpl.EXECUTION_SESSION_ID_KEY.get(environment), configuration), buildTask)
      .onSuccess { result.complete(!it.isAborted && !it.hasErrors()) }
      .onError(result::completeExceptionally)
    // Blocks until the build has finished
    return result.get()
  }
}
