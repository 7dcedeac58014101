/*
 * Runs build tasks whose buildable element is an external build configuration. When the build is
 * not incremental, expandTask turns one task into a clean task followed by that same build task.
 * executeTask stops early when the build step is not enabled. Otherwise it creates a BUILD event
 * with a new id and stores two values in the task context. It then passes the work to the runner
 * registered for the build configuration's type and returns that runner's promise.
 */
package com.jetbrains.cidr.cpp.execution.external.build.runners

import com.intellij.openapi.project.Project
import com.intellij.task.ProjectModelBuildTask
import com.intellij.task.ProjectTask
import com.intellij.task.ProjectTaskContext
import com.intellij.task.ProjectTaskRunner
import com.intellij.task.TaskRunnerResults
import com.jetbrains.cidr.cpp.CLionKeys
import com.jetbrains.cidr.cpp.CPPLog
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalBuildConfiguration
import com.jetbrains.cidr.execution.build.CidrBuildEvent
import com.jetbrains.cidr.execution.build.CidrBuildId
import com.jetbrains.cidr.execution.build.CidrBuildTaskType
import com.jetbrains.cidr.execution.build.runners.CidrTaskRunner
import com.jetbrains.cidr.execution.build.tasks.CidrCleanTaskImpl
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises

internal object CLionExternalBuildTaskRunner : CidrTaskRunner {
  override fun expandTask(task: ProjectTask): List<ProjectTask> {
    // Only a ProjectModelBuildTask over a CLionExternalBuildConfiguration is expected here; the
    // cast below fails on anything else.
    CPPLog.LOG.assertTrue(task is ProjectModelBuildTask<*> && task.buildableElement is CLionExternalBuildConfiguration)

    val projectModelBuildTask = task as ProjectModelBuildTask<*>
    // An incremental build runs alone, with no clean step.
    if (projectModelBuildTask.isIncrementalBuild) {
      return listOf(task)
    }

    // For a rebuild, the clean task comes first in the list so it runs before the build; both
    // refer to the same configuration.
    return listOf(CidrCleanTaskImpl(projectModelBuildTask.buildableElement as CLionExternalBuildConfiguration), projectModelBuildTask)
  }

  override fun executeTask(project: Project, task: ProjectTask, sessionId: Any, context: ProjectTaskContext): Promise<ProjectTaskRunner.Result> {
    CPPLog.LOG.assertTrue(task is ProjectModelBuildTask<*> && task.buildableElement is CLionExternalBuildConfiguration)

    val projectModelBuildTask = task as ProjectModelBuildTask<*>
    val configuration = projectModelBuildTask.buildableElement as CLionExternalBuildConfiguration
    // If the build step is not enabled, the promise resolves at once to ABORTED and no runner is
    // looked up.
    if (!isConfigurationEnabled(configuration.build)) {
      return Promises.resolvedPromise(TaskRunnerResults.ABORTED)
    }

    val buildConfiguration = configuration.build
    val buildEvent = CidrBuildEvent(configuration, CidrBuildTaskType.BUILD, CidrBuildId.create())

    // The console-filter flag and the toolchain name go into the task context so the chosen runner
    // can read them, for example through CLionExternalProjectTaskContext.data.
    context[CLionKeys.CIDR_PATH_CONSOLE_FILTER_ENABLED] = true
    context[CLionKeys.CLION_TOOLCHAIN_NAME] = configuration.toolchainName
    // This throws if build is null, or if no provider is registered for its type.
    return CLionExternalConfigurationRunner.getInstance(buildConfiguration!!.type).run(project, buildConfiguration, sessionId,
                                                                                       buildEvent, context)
  }
}
