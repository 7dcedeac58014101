/*
 * Turns a module build into one project-model build task for the default configuration of the
 * first external build target, then hands it to the registered CLionExternalProjectTaskRunner
 * extension. expandTask does that conversion, and canExecute checks each converted task against
 * the delegate runner. executeTask rebuilds the task context so it carries the session id. Wrong
 * task types only log an assertion error, so the casts that follow still decide whether a call
 * fails.
 */
package com.jetbrains.cidr.cpp.compdb.execution.tasks

import com.intellij.openapi.project.Project
import com.intellij.task.ModuleBuildTask
import com.intellij.task.ProjectTask
import com.intellij.task.ProjectTaskContext
import com.intellij.task.ProjectTaskRunner
import com.intellij.task.TaskRunnerResults
import com.intellij.task.impl.ProjectModelBuildTaskImpl
import com.jetbrains.cidr.cpp.compdb.CompDBLog
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalBuildManager
import com.jetbrains.cidr.cpp.execution.external.build.runners.CLionExternalProjectTaskContext
import com.jetbrains.cidr.cpp.execution.external.build.runners.CLionExternalProjectTaskRunner
import com.jetbrains.cidr.execution.build.runners.CidrTaskRunner
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises

object CompDBExternalTaskRunner : CidrTaskRunner {
  override fun expandTask(task: ProjectTask): List<ProjectTask> {
    CompDBLog.LOG.assertTrue(task is ModuleBuildTask)

    task as ModuleBuildTask
    // Only the first target counts; with no targets, configuration is null and that null goes into
    // the built task.
    val target = CLionExternalBuildManager.getInstance(task.module.project)
      .targets
      .firstOrNull()

    val configuration = target?.defaultConfiguration()

    // Always a single-element list, keeping the task's incremental flag.
    return listOf(ProjectModelBuildTaskImpl(configuration, task.isIncrementalBuild))
  }

  override fun executeTask(project: Project, task: ProjectTask, sessionId: Any, context: ProjectTaskContext): Promise<ProjectTaskRunner.Result> {
    CompDBLog.LOG.assertTrue(task is ProjectModelBuildTaskImpl<*>)

    // The delegate is looked up by type among the runner extensions on every call, and the first
    // match wins.
    val runner = ProjectTaskRunner.EP_NAME.extensionList.firstOrNull { it is CLionExternalProjectTaskRunner }
    CompDBLog.LOG.assertTrue(runner != null)

    // An external context keeps its data and run configuration but gets the new session id; any
    // other context keeps only its run configuration.
    val sessionContext = when (context) {
      is CLionExternalProjectTaskContext -> CLionExternalProjectTaskContext(context.data, sessionId, context.runConfiguration)
      else -> ProjectTaskContext(sessionId, context.runConfiguration)
    }

    return runner!!.run {
      // Inside this block, canRun and run are the delegate's own single-argument check and run.
      if (canRun(task)) {
        run(project, sessionContext, task)
      } else {
        // When the runner declines, the task still finishes, as aborted, so callers are not left
        // waiting.
        Promises.resolvedPromise(TaskRunnerResults.ABORTED)
      }
    }
  }

  /**
   * Returns false when no delegate is registered; otherwise every task from expandTask, one per
   * call, must pass the delegate's project-aware canRun.
   */
  fun canExecute(task: ProjectTask): Boolean {
    CompDBLog.LOG.assertTrue(task is ModuleBuildTask)

    val runner = ProjectTaskRunner.EP_NAME.extensionList.firstOrNull { it is CLionExternalProjectTaskRunner }

    runner ?: return false
    val project = (task as ModuleBuildTask).module.project

    val configurations = expandTask(task)
    return configurations.all { runner.canRun(project, it) }
  }
}
