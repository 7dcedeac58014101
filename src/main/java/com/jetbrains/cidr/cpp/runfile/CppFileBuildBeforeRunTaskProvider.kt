/*
 * Supplies a before-run step that compiles the single source file of a CppFileRunConfiguration
 * before that configuration launches. Only that configuration type receives a task and may execute
 * one. executeTask looks up the build target in the project's CppFileBuildTargetsService and
 * derives a build configuration from it, forcing debug info when the executor is "Debug". It runs
 * that configuration through ProjectTaskManager and then blocks the calling thread on a future.
 * The future is completed by the task's success or error callback.
 */
package com.jetbrains.cidr.cpp.runfile

import com.intellij.execution.BeforeRunTask
import com.intellij.execution.BeforeRunTaskProvider
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.impl.ExecutionManagerImpl
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.components.service
import com.intellij.openapi.util.Key
import com.intellij.task.ProjectTaskContext
import com.intellij.task.ProjectTaskManager
import com.jetbrains.cidr.execution.build.CidrBuildTargetAction
import java.util.concurrent.CompletableFuture
import javax.swing.Icon

class CppFileBuildBeforeRunTaskProvider : BeforeRunTaskProvider<CppFileBuildBeforeRunTaskProvider.BasicBuildBeforeRunTask>() {
  override fun getId(): Key<BasicBuildBeforeRunTask> = ID

  override fun getName(): String = CLionRunFileBundle.message("before.run.build.task.name")

  override fun getIcon(): Icon = CidrBuildTargetAction.ICON

  override fun createTask(runConfiguration: RunConfiguration): BasicBuildBeforeRunTask? {
    if (runConfiguration is CppFileRunConfiguration) return BasicBuildBeforeRunTask()

    return null
  }

  override fun canExecuteTask(configuration: RunConfiguration, task: BasicBuildBeforeRunTask): Boolean {
    return configuration is CppFileRunConfiguration
  }

  override fun executeTask(
    context: DataContext,
    configuration: RunConfiguration,
    environment: ExecutionEnvironment,
    task: BasicBuildBeforeRunTask
  ): Boolean {
    val taskManager = ProjectTaskManager.getInstance(configuration.project)
    // Only an executor whose id is exactly "Debug" forces debug compilation; any other executor
    // builds with the options as configured.
    val forceDebugCompilation = environment.executor.id == "Debug"
    val buildTarget = configuration.project
                        .service<CppFileBuildTargetsService>()
                        .getTargetFor(configuration as CppFileRunConfiguration)
    val buildTask = taskManager.createBuildTask(true,
                                                buildTarget
                                                  .buildConfiguration
                                                  .withForceDebugCompilation(forceDebugCompilation))
    // Ties the build to the execution session id stored in the environment and to this run
    // configuration.
    val projectTaskContext = ProjectTaskContext(ExecutionManagerImpl.EXECUTION_SESSION_ID_KEY.get(environment), configuration)
    val result = CompletableFuture<Boolean>()

    taskManager.run(projectTaskContext, buildTask)
      .onSuccess { taskResult ->
        when {
          // Cancelling the future makes result.get() throw CancellationException, so an aborted
          // build ends executeTask with that exception instead of returning false.
          taskResult.isAborted -> result.cancel(false)
          taskResult.hasErrors() -> result.complete(false)
          else -> result.complete(true)
        }
      }
      .onError(result::completeExceptionally)

    // Blocks until the build has finished
    return result.get()
  }

  /**
   * Tasks start enabled, so a newly created CppFileRunConfiguration builds before each run by
   * default.
   */
  class BasicBuildBeforeRunTask : BeforeRunTask<BasicBuildBeforeRunTask>(ID) {
    init {
      isEnabled = true
    }
  }

  companion object {
    /**
     * The key is named after the task class and is shared by getId and every task instance, so the
     * platform can match tasks to this provider.
     */
    private val ID = Key.create<BasicBuildBeforeRunTask>(BasicBuildBeforeRunTask::class.java.name)!!
  }
}
