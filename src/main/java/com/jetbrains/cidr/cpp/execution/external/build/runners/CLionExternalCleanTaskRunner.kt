/*
 * Runs clean tasks for external build configurations, following the same steps as the build runner
 * but using the clean step. It returns ABORTED when the clean step is not enabled. Otherwise it
 * creates a CLEAN event with a new id and fills in the same two context values. It then returns
 * the promise of the runner registered for the clean configuration's type.
 */
package com.jetbrains.cidr.cpp.execution.external.build.runners

import com.intellij.openapi.project.Project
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
import com.jetbrains.cidr.execution.build.tasks.CidrCleanTask
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises

internal object CLionExternalCleanTaskRunner : CidrTaskRunner {
  override fun executeTask(project: Project, task: ProjectTask, sessionId: Any, context: ProjectTaskContext): Promise<ProjectTaskRunner.Result> {
    // Only a CidrCleanTask whose configuration is a CLionExternalBuildConfiguration is expected;
    // the casts below fail otherwise.
    CPPLog.LOG.assertTrue(task is CidrCleanTask && task.buildConfiguration is CLionExternalBuildConfiguration)

    val cleanTask = task as CidrCleanTask
    val configuration = cleanTask.buildConfiguration as CLionExternalBuildConfiguration
    // When clean is not enabled, the task resolves to ABORTED without running anything.
    if (!isConfigurationEnabled(configuration.clean)) {
      return Promises.resolvedPromise(TaskRunnerResults.ABORTED)
    }

    val cleanConfiguration = configuration.clean
    // The event is tagged CLEAN, but it carries the whole external configuration and not only its
    // clean step.
    val buildEvent = CidrBuildEvent(configuration, CidrBuildTaskType.CLEAN, CidrBuildId.create())

    context[CLionKeys.CIDR_PATH_CONSOLE_FILTER_ENABLED] = true
    context[CLionKeys.CLION_TOOLCHAIN_NAME] = configuration.toolchainName
    // This throws if clean is null, or if no provider matches its type.
    return CLionExternalConfigurationRunner.getInstance(cleanConfiguration!!.type).run(project, cleanConfiguration, sessionId,
                                                                                       buildEvent, context)
  }
}
