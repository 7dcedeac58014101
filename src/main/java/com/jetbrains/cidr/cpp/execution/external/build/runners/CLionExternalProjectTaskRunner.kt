/*
 * Claims only clean tasks and model-build tasks whose configuration is an external build
 * configuration, then hands each to a runner chosen by task kind.
 */
package com.jetbrains.cidr.cpp.execution.external.build.runners

import com.intellij.openapi.project.Project
import com.intellij.task.ProjectModelBuildTask
import com.intellij.task.ProjectTask
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalBuildConfiguration
import com.jetbrains.cidr.execution.build.runners.CidrProjectTaskRunner
import com.jetbrains.cidr.execution.build.runners.CidrTaskRunner
import com.jetbrains.cidr.execution.build.tasks.CidrCleanTask

/**
 * The project task runner of external build configurations: cleans go to
 * [CLionExternalCleanTaskRunner], builds (and rebuilds) to [CLionExternalBuildTaskRunner].
 */
class CLionExternalProjectTaskRunner : CidrProjectTaskRunner() {
  /**
   * Names the build system this runner serves.
   */
  override fun getBuildSystemId(): String = "External"

  /**
   * Checks the configuration as well as the task kind, so a clean or build of any other
   * configuration returns false and is left to other runners.
   */
  override fun canRun(projectTask: ProjectTask): Boolean =
    when (projectTask) {
      is CidrCleanTask -> projectTask.buildConfiguration is CLionExternalBuildConfiguration
      is ProjectModelBuildTask<*> -> projectTask.buildableElement is CLionExternalBuildConfiguration
      else -> false
    }

  /**
   * Chooses by task kind alone and relies on canRun having checked the configuration; both runners
   * are referenced without construction, so one instance serves every task.
   */
  override fun runnerForTask(task: ProjectTask, project: Project): CidrTaskRunner? =
    when (task) {
      is CidrCleanTask -> CLionExternalCleanTaskRunner
      is ProjectModelBuildTask<*> -> CLionExternalBuildTaskRunner
      else -> null
    }
}
