/*
 * Runs a batch of project tasks one at a time, using runners supplied by a parent
 * CidrProjectTaskRunner, and reports a single outcome through a shared promise. run first expands
 * the requested tasks with collectTasks, then executes each expanded task in order, blocking on
 * its promise before starting the next. The first missing runner or non-SUCCESS result settles the
 * promise as FAILURE and stops the loop, while interruption or cancellation settles it as ABORTED.
 */
package com.jetbrains.cidr.execution.build.runners

import com.intellij.execution.ExecutionException
import com.intellij.openapi.project.Project
import com.intellij.task.ProjectTaskContext
import com.intellij.task.ProjectTaskRunner.Result
import com.intellij.task.TaskRunnerResults.ABORTED
import com.intellij.task.TaskRunnerResults.FAILURE
import com.intellij.task.TaskRunnerResults.SUCCESS
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.isPending
import java.util.concurrent.CancellationException

private class ProjectTask(private val project: Project,
                      private val tasks: Array<out com.intellij.task.ProjectTask>,
                      private val parentRunner: CidrProjectTaskRunner,
                      private val totalPromise: AsyncPromise<Result>,
                      private val sessionId: Any,
                      private val context: ProjectTaskContext) {
  suspend fun run() {
    val myTasks = collectTasks(tasks)

    // An empty expansion ends as FAILURE without running anything, whether every task was filtered
    // out or one of them expanded to nothing.
    if (myTasks.isEmpty()) {
      totalPromise.setResult(FAILURE)
      return
    }

    try {
      for (task in myTasks) {
        val runner = parentRunner.runnerForTask(task, project)
        if (runner == null) {
          totalPromise.setResult(FAILURE)
          break
        }

        val res = runTask(runner, project, task, sessionId, context)
        // The wait uses a timeout of Int.MAX_VALUE, so each task finishes before the next one
        // starts.
        if (res.blockingGet(Int.MAX_VALUE) != SUCCESS) {
          totalPromise.setResult(FAILURE)
          break
        }
      }

      // A break has already settled the promise, so SUCCESS is set only when every task succeeded.
      if (totalPromise.isPending) totalPromise.setResult(SUCCESS)
    }
    catch (e: InterruptedException) {
      totalPromise.setResult(ABORTED)
    }
    catch (e: CancellationException) {
      totalPromise.setResult(ABORTED)
    }
    catch (e: Throwable) {
      // Errors whose cause is an ExecutionException are not logged, but all other throwables are;
      // both end as FAILURE.
      if (e.cause !is ExecutionException) LOG.error(e)
      totalPromise.setResult(FAILURE)
    }
  }

  private suspend fun runTask(runner: CidrTaskRunner,
                      project: Project,
                      task: com.intellij.task.ProjectTask,
                      sessionId: Any,
                      context: ProjectTaskContext): Promise<Result> {
    return runner.executeTask(project, task, sessionId, context)
  }

  private fun collectTasks(tasks: Array<out com.intellij.task.ProjectTask>): Collection<com.intellij.task.ProjectTask> {
    // Tasks the parent cannot run or has no runner for are dropped silently; for example, for [a,
    // b] where b has no runner, only a's expansion is kept.
    val expandedTasks = tasks
      .filter { parentRunner.canRun(project, it) }
      .map { task -> task to parentRunner.runnerForTask(task, project) }
      .filter { (_, second) -> second != null }
      .map { (first, second) -> second!!.expandTask(first) }
      .toList()
    // A task that expands to nothing cancels the whole run
    return if (expandedTasks.any { it.isEmpty() }) emptyList() else expandedTasks.flatten()
  }
}
