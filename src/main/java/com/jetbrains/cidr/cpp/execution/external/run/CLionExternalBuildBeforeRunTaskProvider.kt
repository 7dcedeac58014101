/*
 * Runs the build of a CLion run configuration's build configuration as a before-run step, offered
 * only for CLionExternalRunConfiguration, with at most one task per configuration. executeTask
 * unwraps the configuration, resolves its build configuration and reports any problems. It then
 * marks that build configuration with the current run settings and starts a build task through
 * ProjectTaskManager. The calling thread blocks on a future until the build ends, and the outcome
 * becomes the boolean that lets the launch go on or stops it.
 */
package com.jetbrains.cidr.cpp.execution.external.run

import com.intellij.execution.BeforeRunTask
import com.intellij.execution.BeforeRunTaskProvider
import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.WrappingRunConfiguration
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ExecutionUtil
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.intellij.task.ProjectTaskManager
import com.intellij.task.ProjectTaskRunner
import com.jetbrains.cidr.CidrExecutionBundle
import com.jetbrains.cidr.cpp.CPPLog
import com.jetbrains.cidr.cpp.execution.CLionRunConfiguration
import com.jetbrains.cidr.cpp.execution.build.CLionBuildUtil
import com.jetbrains.cidr.cpp.execution.external.build.runners.CLionExternalProjectTaskContext
import com.jetbrains.cidr.execution.BuildConfigurationProblems
import com.jetbrains.cidr.execution.build.CidrBuildTargetAction
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import javax.swing.Icon

class CLionExternalBuildBeforeRunTaskProvider : BeforeRunTaskProvider<BeforeRunTask<*>>() {

  override fun getId(): Key<BeforeRunTask<*>> {
    return ID
  }

  override fun getName(): String {
    return CidrExecutionBundle.message("run.task.name.build")
  }

  override fun getDescription(task: BeforeRunTask<*>): String {
    return CidrExecutionBundle.message("run.task.description.build")
  }

  override fun getIcon(): Icon {
    return CidrBuildTargetAction.ICON
  }

  override fun isSingleton(): Boolean {
    return true
  }

  override fun canExecuteTask(configuration: RunConfiguration, task: BeforeRunTask<*>): Boolean {
    return canExecuteTask(configuration)
  }

  private fun canExecuteTask(configuration : RunConfiguration) : Boolean {
    return configuration is CLionExternalRunConfiguration
  }

  override fun createTask(runConfiguration: RunConfiguration): CLionExternalBuildBeforeRunTask? {
    return if (canExecuteTask(runConfiguration)) CLionExternalBuildBeforeRunTask() else null
  }

  override fun executeTask(context: DataContext,
                           configuration: RunConfiguration,
                           env: ExecutionEnvironment,
                           task: BeforeRunTask<*>): Boolean {
    // A wrapping configuration is unwrapped to its peer, which must be a CLionRunConfiguration.
    val base = if (configuration is WrappingRunConfiguration<*>) configuration.peer else configuration
    CPPLog.LOG.assertTrue(base is CLionRunConfiguration<*, *>)
    val problems = BuildConfigurationProblems()
    val cLionBase = base as CLionRunConfiguration<*, *>
    val buildConfiguration = cLionBase.getBuildConfiguration(problems, false)
    // With no build configuration the task fails; an error is shown only when problems were
    // recorded, so a null with no problems fails silently.
    if (buildConfiguration == null) {
      if (problems.hasProblems()) {
        ExecutionUtil.handleExecutionError(env, ExecutionException(problems.htmlProblems))
      }
      return false
    }

    (buildConfiguration as UserDataHolder).putUserData(CLionBuildUtil.BEFORE_RUN_TASK_CONFIGURATION, env.runnerAndConfigurationSettings)

    // An execution id of 0 is treated as no session.
    val sessionId: Long? = if (env.executionId != 0L) env.executionId else null
    val taskContext = CLionExternalProjectTaskContext(context, sessionId, base)
    val projectTaskManager = ProjectTaskManager.getInstance(cLionBase.project)
    val runners = ProjectTaskRunner.EP_NAME.extensionList
    val buildTask = projectTaskManager.createBuildTask(true, buildConfiguration)
    // When no registered runner accepts the task, true lets the launch go ahead without a build.
    if (runners.none { it.canRun(cLionBase.project, buildTask) }) {
      // No registered runner can handle the build task
      return true
    }
    // Bridges the promise callbacks: an aborted build cancels the future, a build with errors
    // completes it with false, any other result completes it with true, and an error completes it
    // exceptionally.
    val future = CompletableFuture<Boolean>()
    try {
      projectTaskManager.run(taskContext, buildTask)
        .onSuccess { result ->
          if (result.isAborted) future.cancel(false)
          else if (result.hasErrors()) future.complete(false)
          else future.complete(true)
        }
        .onError { t -> future.completeExceptionally(t) }
      // get() waits for the build; cancellation or an exceptional completion surfaces here as one
      // of the exceptions caught below.
      return future.get()
    } catch (ignore: InterruptedException) {
    } catch (ignore: CancellationException) {
    } catch (ignore: java.util.concurrent.ExecutionException) {
    }
    // Reached after an interruption, an aborted build or a build error, so each of these blocks
    // the launch.
    return false
  }
}
