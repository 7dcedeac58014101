/*
 * Accepts clean and model-build tasks whose configuration is a Meson one; canRun decides by the
 * base type, and runnerForTask by the concrete type.
 */
package com.jetbrains.cidr.meson.execution.build

import com.intellij.openapi.project.Project
import com.intellij.task.ProjectModelBuildTask
import com.intellij.task.ProjectTask
import com.jetbrains.cidr.execution.build.runners.CidrProjectTaskRunner
import com.jetbrains.cidr.execution.build.runners.CidrTaskRunner
import com.jetbrains.cidr.execution.build.tasks.CidrCleanTask
import com.jetbrains.cidr.meson.ID

/**
 * The project task runner of Meson projects: cleans go to [MesonProjectCleanTaskRunner], builds of one target to
 * [MesonProjectBuildTargetTaskRunner] and builds of a whole profile to [MesonProjectBuildTaskRunner].
 */
class MesonProjectTaskRunner : CidrProjectTaskRunner() {
  override fun getBuildSystemId(): String = ID.id

  /**
   * Any other task, or one built for another system's configuration, is left to other runners.
   */
  override fun canRun(projectTask: ProjectTask): Boolean =
    when (projectTask) {
      is CidrCleanTask -> projectTask.buildConfiguration is MesonBuildConfiguration
      is ProjectModelBuildTask<*> -> projectTask.buildableElement is MesonBuildConfiguration
      else -> false
    }

  /**
   * Only target and build-all configurations get a build runner; any other Meson subclass yields
   * null. The clean cast relies on canRun having accepted the task first.
   */
  override fun runnerForTask(task: ProjectTask, project: Project): CidrTaskRunner? =
    when (task) {
      is CidrCleanTask -> MesonProjectCleanTaskRunner(task.buildConfiguration as MesonBuildConfiguration)
      is ProjectModelBuildTask<*> -> when (val configuration = task.buildableElement) {
        is MesonBuildTargetConfiguration -> MesonProjectBuildTargetTaskRunner(configuration)
        is MesonBuildAllConfiguration -> MesonProjectBuildTaskRunner(configuration)
        else -> null
      }
      else -> null
    }
}
