/*
 * Runs the build task of a build configuration through ProjectTaskManager and blocks the caller
 * until it finishes. The result is true only for a run that was neither aborted nor had errors.
 * Exceptions are logged and give false.
 */
@file:JvmName("CidrBuildConfigurationProjectTaskUtil")

package com.jetbrains.cidr.execution.build.runners

import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.util.Ref
import com.intellij.task.ProjectTaskManager
import com.intellij.util.concurrency.Semaphore
import com.jetbrains.cidr.execution.CidrBuildConfiguration
import com.jetbrains.cidr.execution.CidrProjectTaskContextProvider
import com.jetbrains.cidr.execution.build.CidrBuild

fun CidrBuildConfiguration.build(environment: ExecutionEnvironment, dataContext: DataContext): Boolean {
  val project = environment.project
  try {
    val taskContext = CidrProjectTaskContextProvider.createContext(project, dataContext)
    // Passes the executor id in the task context, where it can be read during the build.
    taskContext.putUserData(CidrProjectTaskContextProvider.EXECUTOR_ID, environment.executor.id)
    val result = Ref(false)
    val done = Semaphore(1)
    ProjectTaskManager.getInstance(project)
      .run(taskContext, ProjectTaskManager.getInstance(project).createBuildTask(false, this))
      .onSuccess { taskResult: ProjectTaskManager.Result -> result.set(!taskResult.isAborted && !taskResult.hasErrors()) }
      .onProcessed { done.up() }
    // Blocks the calling thread until the run is processed.
    done.waitFor()
    return result.get()
  }
  catch (e: Exception) {
    CidrBuild.LOG.error(e)
    return false
  }
}
