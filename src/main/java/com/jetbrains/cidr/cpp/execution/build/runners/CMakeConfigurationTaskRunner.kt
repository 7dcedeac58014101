package com.jetbrains.cidr.cpp.execution.build.runners

import com.intellij.execution.impl.ExecutionManagerImpl
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.task.ProjectTask
import com.intellij.task.ProjectTaskContext
import com.intellij.task.ProjectTaskRunner
import com.jetbrains.cidr.cpp.CPPLog
import com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.cpp.execution.build.CLionBuildUtil
import com.jetbrains.cidr.execution.ExecutionResult
import com.jetbrains.cidr.execution.build.CidrBuildResult
import com.jetbrains.cidr.execution.build.runners.CidrTaskRunner
import com.jetbrains.cidr.execution.build.tasks.CidrCleanTask
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise

/**
 * Runs a task on the one CMake configuration it names (a clean task's configuration): the
 * subclass does the work in [doExecute], and its result settles the task's promise.
 */
abstract class CMakeConfigurationTaskRunner : CidrTaskRunner {

  abstract suspend fun doExecute(
    project: Project,
    configurations: CMakeAppRunConfiguration.BuildAndRunConfigurations
  ): ExecutionResult<CidrBuildResult>

  override fun executeTask(project: Project,
                           task: ProjectTask,
                           sessionId: Any,
                           context: ProjectTaskContext): Promise<ProjectTaskRunner.Result> {
    CPPLog.LOG.assertTrue(task is CidrCleanTask)
    val configuration = (task as CidrCleanTask).buildConfiguration as CMakeConfiguration
    val configurations = CMakeAppRunConfiguration.BuildAndRunConfigurations(configuration, null, null, null)
    configurations.putUserData(ExecutionManagerImpl.EXECUTION_SESSION_ID_KEY, sessionId)
    val promise = AsyncPromise<ProjectTaskRunner.Result>()
    // The caller runs tasks one by one on a background thread, so waiting for the work here is fine.
    CLionBuildUtil.handleProjectTaskResults(runBlockingCancellable { doExecute(project, configurations) }, promise)
    return promise
  }
}

/**
 * The configurations a whole-module build covers: one per CMake profile, taken from the loaded
 * targets, so each profile is built once.
 */
internal fun Project.expandModuleConfigurations(): List<CMakeConfiguration> =
  CMakeWorkspace.getInstance(this).modelTargets
    .flatMap { it.buildConfigurations }
    .distinctBy { it.profileName }
