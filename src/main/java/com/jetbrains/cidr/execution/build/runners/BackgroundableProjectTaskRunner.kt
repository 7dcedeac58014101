/*
 * Runs a build session as a background task. It first waits until the queued waiting task hands
 * over its progress indicator, then sets executionStarted so that waiting task can stop polling.
 * It expands the requested tasks through their runners and runs the results strictly in order,
 * blocking on each promise. The shared totalPromise gets exactly one outcome: SUCCESS, FAILURE,
 * ABORTED, or cancellation if the user cancelled while waiting.
 */
package com.jetbrains.cidr.execution.build.runners

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.task.ProjectTask
import com.intellij.task.ProjectTaskContext
import com.intellij.task.ProjectTaskRunner
import com.intellij.task.TaskRunnerResults
import com.intellij.util.concurrency.FutureResult
import com.intellij.util.containers.stream
import com.jetbrains.cidr.CidrRunnerBundle
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import java.util.concurrent.CancellationException
import java.util.concurrent.Future

/**
 * Runs in background thread the given set of tasks by one-by-one executing via subordinate [CidrTaskRunner]s
 */
internal class BackgroundableProjectTaskRunner(
  project: Project,
  private val tasks: Array<out ProjectTask>,
  private val parentRunner: CidrProjectTaskRunner,
  private val totalPromise: AsyncPromise<ProjectTaskRunner.Result>,
  private val sessionId: Any,
  private val context: ProjectTaskContext,
  private val waitingIndicator: Future<ProgressIndicator>
) : Task.Backgroundable(project, CidrRunnerBundle.message("build.progress"), true) {

  // set before actual task execution starts, so that WaitingTask stops waiting
  val executionStarted = FutureResult<Boolean>()

  override fun run(indicator: ProgressIndicator) {
    // A false result means the waiting indicator was cancelled before execution began. The promise
    // is cancelled only if nothing has settled it yet.
    if (!waitForStart()) {
      if (totalPromise.state == Promise.State.PENDING) {
        totalPromise.cancel()
      }
      return
    }

    // An empty list counts as a failure. This happens when no task is runnable or when any
    // runnable task expands to nothing.
    val myTasks = collectTasks(tasks)
    if (myTasks.isEmpty()) {
      totalPromise.setResult(TaskRunnerResults.FAILURE)
      return
    }

    try {
      for (task in myTasks) {
        // The runner is looked up again for each expanded task, not reused from collectTasks, so
        // an expanded task with no runner fails the session.
        val taskRunner = parentRunner.runnerForTask(task, project)
        if (taskRunner == null) {
          totalPromise.setResult(TaskRunnerResults.FAILURE)
          break
        }
        val promise = runTask(taskRunner, project, task, sessionId, context)
        // The limit of Int.MAX_VALUE makes the wait practically unbounded. Anything other than
        // SUCCESS, including a null result, stops the loop.
        if (promise.blockingGet(Int.MAX_VALUE) != TaskRunnerResults.SUCCESS) {
          totalPromise.setResult(TaskRunnerResults.FAILURE)
          break
        }
      }
      // After a break the promise is already FAILURE and no longer pending, so SUCCESS is set only
      // when every task succeeded.
      if (Promises.isPending(totalPromise)) {
        totalPromise.setResult(TaskRunnerResults.SUCCESS)
      }
    } catch (ex: InterruptedException) {
      // Interruption and cancellation both mark the session ABORTED, then are rethrown as
      // ProcessCanceledException so the progress framework treats them as cancellation.
      totalPromise.setResult(TaskRunnerResults.ABORTED)
      throw ProcessCanceledException(ex)
    } catch (ex: CancellationException) {
      totalPromise.setResult(TaskRunnerResults.ABORTED)
      throw ProcessCanceledException(ex)
    } catch (ex: Throwable) {
      LOG.error(ex)
      totalPromise.setResult(TaskRunnerResults.FAILURE)
    }
  }

  private fun waitForStart(): Boolean {
    // In headless mode no WaitingTask is queued, so nothing would ever complete waitingIndicator;
    // execution starts at once.
    if (ApplicationManager.getApplication().isHeadlessEnvironment) return true
    try {
      // Blocks until the WaitingTask stores its indicator.
      val canceled = waitingIndicator.get().isCanceled
      // if canceled, we still want to notify WaitingTask not to get stuck
      executionStarted.set(true)
      return !canceled
    }
    catch (ex: InterruptedException) {
      totalPromise.setResult(TaskRunnerResults.ABORTED)
      throw ProcessCanceledException(ex)
    }
    catch (ex: CancellationException) {
      totalPromise.setResult(TaskRunnerResults.ABORTED)
      throw ProcessCanceledException(ex)
    }
    catch (ex: Throwable) {
      LOG.error(ex)
      totalPromise.setResult(TaskRunnerResults.FAILURE)
      // Any other failure sets FAILURE but is still rethrown, so run stops and does not go on with
      // the tasks.
      throw ProcessCanceledException(ex)
    }
  }

  private fun runTask(
    runner: CidrTaskRunner,
    project: Project,
    task: ProjectTask,
    sessionId: Any,
    context: ProjectTaskContext
  ): Promise<ProjectTaskRunner.Result> {
    return runner.executeTask(project, task, sessionId, context)
  }

  /**
   * Skips tasks that canRun rejects or that have no runner, then expands each remaining task. If
   * any expansion is empty, the whole result is empty. For example, A expanding to [a1, a2] and B
   * to [] yields []; if B had given [b1], the result would be [a1, a2, b1].
   */
  private fun collectTasks(tasks: Array<out ProjectTask>) = tasks.stream()
    .filter { task: ProjectTask ->
      parentRunner.canRun(
        project, task)
    }
    .map { task: ProjectTask -> Pair(task, parentRunner.runnerForTask(task, project )) }
    .filter { p: Pair<ProjectTask, CidrTaskRunner?> -> p.second != null }
    .map { p: Pair<ProjectTask, CidrTaskRunner?> ->
      p.second!!
        .expandTask(p.first)
    }
    .toList()
    .run { if (any { it.isEmpty() }) emptyList() else flatten() }
}
