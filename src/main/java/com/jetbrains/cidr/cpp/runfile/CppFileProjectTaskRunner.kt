/*
 * Claims for this build system only the tasks that CppFileBuildTaskRunner.canRun accepts, and
 * gives each such task a new runner of its own.
 */
package com.jetbrains.cidr.cpp.runfile

import com.intellij.openapi.project.Project
import com.intellij.task.ProjectTask
import com.jetbrains.cidr.execution.build.runners.CidrProjectTaskRunner
import com.jetbrains.cidr.execution.build.runners.CidrTaskRunner

/**
 * Hands the build tasks of single-file configurations to [CppFileBuildTaskRunner].
 */
class CppFileProjectTaskRunner : CidrProjectTaskRunner() {
  override fun getBuildSystemId(): String = "CppFile"

  override fun canRun(projectTask: ProjectTask): Boolean = CppFileBuildTaskRunner.canRun(projectTask)

  /**
   * canRun is checked again here, so a task that is not accepted gets null and never a runner.
   */
  override fun runnerForTask(task: ProjectTask, project: Project): CidrTaskRunner? =
    if (CppFileBuildTaskRunner.canRun(task)) CppFileBuildTaskRunner() else null
}
