/*
 * Routes project tasks on Xcode build configurations to XcodeBuild. canRun accepts clean tasks and
 * model build tasks whose configuration is a BuildConfiguration, and runnerForTask gives those to
 * the single shared XcodeTaskRunner. That runner starts the clean or build under read access and
 * turns the build result into a task promise with CidrBuildUtil.toPromise.
 */
package com.jetbrains.cidr.execution.build

import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.project.Project
import com.intellij.task.ProjectModelBuildTask
import com.intellij.task.ProjectTask
import com.intellij.task.ProjectTaskContext
import com.intellij.task.ProjectTaskRunner
import com.jetbrains.cidr.execution.BuildConfiguration
import com.jetbrains.cidr.execution.ExecutionResult
import com.jetbrains.cidr.execution.build.runners.CidrProjectTaskRunner
import com.jetbrains.cidr.execution.build.runners.CidrTaskRunner
import com.jetbrains.cidr.execution.build.tasks.CidrCleanTask
import org.jetbrains.concurrency.Promise

/**
 * The project task runner of Xcode projects: builds and cleans of Xcode build configurations go to
 * [XcodeBuild]; a build takes the extra build settings that the task context carries under
 * [AppCodeProjectTaskContextProvider.ADDITIONAL_ARGUMENTS].
 */
class XcodeProjectTaskRunner : CidrProjectTaskRunner() {
  override fun getBuildSystemId(): String = "Xcode"

  /**
   * Any other task type, and any configuration that is not a BuildConfiguration, gives false.
   */
  override fun canRun(projectTask: ProjectTask): Boolean =
    when (projectTask) {
      is CidrCleanTask -> projectTask.buildConfiguration is BuildConfiguration
      is ProjectModelBuildTask<*> -> projectTask.buildableElement is BuildConfiguration
      else -> false
    }

  override fun runnerForTask(task: ProjectTask, project: Project): CidrTaskRunner? = if (canRun(task)) XcodeTaskRunner else null

  private object XcodeTaskRunner : CidrTaskRunner {
    override fun executeTask(project: Project,
                             task: ProjectTask,
                             sessionId: Any,
                             context: ProjectTaskContext): Promise<ProjectTaskRunner.Result> {
      // XcodeBuild starts a build only under read access
      val result = ReadAction.compute<ExecutionResult<CidrBuildResult>, RuntimeException> {
        // The casts hold because runnerForTask only returns this runner for tasks canRun accepted;
        // a clean passes just the session id, while a build also passes the context's extra build
        // settings, or an empty map when the context has none.
        if (task is CidrCleanTask) XcodeBuild.clean(project, task.buildConfiguration as BuildConfiguration, sessionId)
        else XcodeBuild.build(project, (task as ProjectModelBuildTask<*>).buildableElement as BuildConfiguration, sessionId,
                              context.getUserData(AppCodeProjectTaskContextProvider.ADDITIONAL_ARGUMENTS) ?: emptyMap())
      }
      // The promise completes when the build does: ABORTED if canceled, SUCCESS if succeeded,
      // otherwise FAILURE.
      return CidrBuildUtil.toPromise(result)
    }
  }
}
