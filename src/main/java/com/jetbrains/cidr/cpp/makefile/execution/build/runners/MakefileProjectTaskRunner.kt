/*
 * Routes Makefile build and clean project tasks to runners that run make. canRun accepts a clean
 * task or a model build task only when its configuration is a MakefileBuildConfiguration, and
 * runnerForTask picks the matching runner by task kind. Both runners extend
 * MakefileBuildTaskRunner and turn a task into a MakefileBuildConfiguration, a task type and
 * display names. A build uses the task's own configuration, whereas a clean makes a new
 * configuration from the project's clean setting.
 */
package com.jetbrains.cidr.cpp.makefile.execution.build.runners

import com.intellij.openapi.project.Project
import com.intellij.task.ProjectModelBuildTask
import com.intellij.task.ProjectTask
import com.intellij.util.execution.ParametersListUtil
import com.jetbrains.cidr.cpp.makefile.MakefileBundle
import com.jetbrains.cidr.cpp.makefile.MakefileUtil
import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileBuildConfiguration
import com.jetbrains.cidr.cpp.makefile.settings.MakefileSettingsFacade
import com.jetbrains.cidr.execution.build.CidrBuildTaskType
import com.jetbrains.cidr.execution.build.runners.CidrProjectTaskRunner
import com.jetbrains.cidr.execution.build.runners.CidrTaskRunner
import com.jetbrains.cidr.execution.build.tasks.CidrCleanTask

/**
 * The project task runner of Makefile projects: a build of a [MakefileBuildConfiguration] runs make on its targets, a
 * clean runs make on the project's clean target.
 */
class MakefileProjectTaskRunner : CidrProjectTaskRunner() {
  override fun getBuildSystemId(): String = MakefileUtil.ID.id

  /**
   * Must accept the same task kinds runnerForTask handles; other task kinds are left to other
   * runners.
   */
  override fun canRun(projectTask: ProjectTask): Boolean =
    when (projectTask) {
      is CidrCleanTask -> projectTask.buildConfiguration is MakefileBuildConfiguration
      is ProjectModelBuildTask<*> -> projectTask.buildableElement is MakefileBuildConfiguration
      else -> false
    }

  /**
   * The clean runner is created per call because it needs the project, while the build runner has
   * no state and is shared.
   */
  override fun runnerForTask(task: ProjectTask, project: Project): CidrTaskRunner? =
    when (task) {
      is CidrCleanTask -> MakefileCleanTaskRunner(project)
      is ProjectModelBuildTask<*> -> MakefileBuildConfigurationTaskRunner
      else -> null
    }
}

private object MakefileBuildConfigurationTaskRunner : MakefileBuildTaskRunner<ProjectModelBuildTask<*>>() {
  /**
   * canRun accepts only tasks whose buildable element is a MakefileBuildConfiguration, so tasks
   * routed here pass this cast.
   */
  override fun buildConfiguration(task: ProjectModelBuildTask<*>) = task.buildableElement as MakefileBuildConfiguration

  override fun taskType(task: ProjectModelBuildTask<*>) = CidrBuildTaskType.BUILD

  /**
   * The description and progress name reuse this name.
   */
  override fun taskName(task: ProjectModelBuildTask<*>) = MakefileBundle.message("build.task.name", buildConfiguration(task).name)

  override fun taskDescription(task: ProjectModelBuildTask<*>) = taskName(task)

  override fun taskProgressName(task: ProjectModelBuildTask<*>) = taskName(task)
}

/**
 * Cleans with the clean target of the project's settings ("clean" when none is set), in the toolchain of the
 * configuration being cleaned.
 */
private class MakefileCleanTaskRunner(private val project: Project) : MakefileBuildTaskRunner<CidrCleanTask>() {
  override fun buildConfiguration(task: CidrCleanTask): MakefileBuildConfiguration {
    // The setting is split like a command line, so e.g. "clean distclean" gives two make targets.
    val cleanTargets = ParametersListUtil.parse(MakefileSettingsFacade(project).cleanTarget ?: "clean")
    // A new configuration is built on each call, so taskName builds it again; only the toolchain
    // is taken from the configuration being cleaned.
    return MakefileBuildConfiguration(cleanTargets, (task.buildConfiguration as MakefileBuildConfiguration).toolchainName)
  }

  override fun taskType(task: CidrCleanTask) = CidrBuildTaskType.CLEAN

  override fun taskName(task: CidrCleanTask) = MakefileBundle.message("clean.task.name", buildConfiguration(task).name)

  override fun taskDescription(task: CidrCleanTask) = taskName(task)

  override fun taskProgressName(task: CidrCleanTask) = taskName(task)
}
