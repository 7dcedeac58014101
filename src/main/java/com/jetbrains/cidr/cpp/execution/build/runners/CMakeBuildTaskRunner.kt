/*
 * Runs CMake builds for the IDE's project task system. expandTask first turns a request into a
 * task list: a module build becomes an "all" target build for each configuration, and a rebuild
 * puts clean tasks in front. executeTask then takes each build task on a blocking call. build
 * wraps the task's configuration and optional explicit target, tags them with the session id and
 * runs CMake under background progress. The result is passed to the caller's promise.
 */
package com.jetbrains.cidr.cpp.execution.build.runners

import com.intellij.execution.impl.ExecutionManagerImpl
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.progress.blockingContext
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectModelBuildableElement
import com.intellij.openapi.ui.MessageType
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.task.ModuleBuildTask
import com.intellij.task.ProjectModelBuildTask
import com.intellij.task.ProjectTask
import com.intellij.task.ProjectTaskContext
import com.intellij.task.ProjectTaskRunner
import com.intellij.task.impl.ProjectModelBuildTaskImpl
import com.jetbrains.cidr.cpp.CLionCMakeBundle
import com.jetbrains.cidr.cpp.CPPLog
import com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.cpp.execution.CMakeExplicitTargetConfiguration
import com.jetbrains.cidr.cpp.execution.build.CLionBuildUtil
import com.jetbrains.cidr.cpp.execution.build.CMakeBuild
import com.jetbrains.cidr.execution.build.runners.CidrTaskRunner
import com.jetbrains.cidr.execution.build.tasks.CidrCleanTaskImpl
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise

@Suppress("UnstableApiUsage")
object CMakeBuildTaskRunner : CidrTaskRunner {

  /**
   * The element must be a CMakeConfiguration or an explicit-target wrapper around one; any other
   * type fails the assertion, and then the cast throws.
   */
  private fun getConfiguration(task: ProjectModelBuildTask<*>): CMakeConfiguration {
    return if (task.buildableElement is CMakeConfiguration) {
      task.buildableElement as CMakeConfiguration
    } else {
      CPPLog.LOG.assertTrue(task.buildableElement is CMakeExplicitTargetConfiguration)
      (task.buildableElement as CMakeExplicitTargetConfiguration).cmakeConfiguration
    }
  }

  /**
   * Only explicit-target wrappers carry a target name; any other element yields null.
   */
  private fun getExplicitTargetName(buildableElement: ProjectModelBuildableElement): String? {
    return if (buildableElement is CMakeExplicitTargetConfiguration) buildableElement.explicitBuildTargetName else null
  }

  /**
   * Unknown task kinds are logged as errors and expand to an empty list, so nothing runs for them.
   */
  override fun expandTask(task: ProjectTask): List<ProjectTask> {
    return if (task is ProjectModelBuildTask<*>) expandBuildTask(task)
    else if (task is ModuleBuildTask) expandModule(task)
    else {
      CPPLog.LOG.error("Invalid project task: " + task.presentableName)
      emptyList()
    }
  }

  override fun executeTask(
    project: Project,
    task: ProjectTask,
    sessionId: Any,
    context: ProjectTaskContext
  ): Promise<ProjectTaskRunner.Result> {
    CPPLog.LOG.assertTrue(task is ProjectModelBuildTask<*>)
    // runBlockingCancellable holds this thread until build returns, so the promise is returned
    // only after build has passed the result to it.
    val promise = AsyncPromise<ProjectTaskRunner.Result>()
    // The caller (one task after another, on a background thread) waits for the promise anyway.
    runBlockingCancellable { build(project, task as ProjectModelBuildTask<*>, promise, sessionId) }
    return promise
  }

  suspend fun build(
    project: Project,
    task: ProjectModelBuildTask<*>,
    promise: AsyncPromise<ProjectTaskRunner.Result>,
    sessionId: Any
  ) {
    val configurations = CMakeAppRunConfiguration.BuildAndRunConfigurations(
      getConfiguration(task), null, null, getExplicitTargetName(task.buildableElement))
    // Stores the caller's session id on the configurations under the execution manager's key.
    configurations.putUserData(ExecutionManagerImpl.EXECUTION_SESSION_ID_KEY, sessionId)
    val result = withBackgroundProgress(
      project,
      CLionCMakeBundle.message("progress.title.executing.cmake.build")
    ) {
      // blockingContext lets the synchronous CMakeBuild.build call run inside this suspend
      // function.
      blockingContext {
        CMakeBuild.build(project, configurations)
      }
    }
    CLionBuildUtil.handleProjectTaskResults(result, promise)
  }

  /**
   * A rebuild becomes [clean, build] of the same configuration; the order matters because the
   * tasks run one after another.
   */
  private fun expandBuildTask(task: ProjectModelBuildTask<*>): List<ProjectTask> =
    if (task.isIncrementalBuild) listOf(task)
    else listOf(CidrCleanTaskImpl(getConfiguration(task)), task)


  private fun expandModule(task: ModuleBuildTask): List<ProjectTask> =
    task.module.project.let { project ->
      runReadAction { project.expandModuleConfigurations() }.let { configurations ->
        if (configurations.isEmpty()) {
          // The error notification is queued with invokeLater instead of shown in place, and the
          // empty list means nothing is built.
          ApplicationManager.getApplication().invokeLater {
            CMakeBuild.showBuildNotification(
              project,
              MessageType.ERROR,
              CLionCMakeBundle.message("cmake.build.project.noProfileError.message")
            )
          }

          listOf()
        } else {
          (if (task.isIncrementalBuild) emptyList() else configurations.map{ CidrCleanTaskImpl(it) }) +
          configurations.map { ProjectModelBuildTaskImpl(CMakeExplicitTargetConfiguration(it, "all"), true) }
        }
      }
    }
}
