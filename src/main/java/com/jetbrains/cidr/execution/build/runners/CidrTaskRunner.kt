package com.jetbrains.cidr.execution.build.runners

import com.intellij.openapi.project.Project
import com.intellij.task.ProjectTask
import com.intellij.task.ProjectTaskContext
import com.intellij.task.ProjectTaskRunner
import org.jetbrains.concurrency.Promise

/**
 * A runner first expands a task into a sequence, then executes each one. The default expansion
 * keeps the task alone.
 */
interface CidrTaskRunner {
  /**
   * Expands incoming input [task] to a list of [ProjectTask]s to be executed sequentially.
   *
   * Please note that the input [task] should be included into the result list
   * if no additional transformation is required.
   */
  fun expandTask(task: ProjectTask): List<ProjectTask> = listOf(task)

  /**
   * The returned promise carries the task's result to the caller, which waits for it before the next task.
   */
  fun executeTask(project: Project,
                     task: ProjectTask,
                     sessionId: Any,
                     context: ProjectTaskContext): Promise<ProjectTaskRunner.Result>
}
