/*
 * Base for build-system runners. run hands all tasks to one BackgroundableProjectTaskRunner,
 * queued on the build queue of that build system. Outside headless mode it also queues a
 * WaitingTask, which shares the indicator future and the executionStarted future with the
 * background runner. run returns at once; the promise settles when the queued session finishes.
 */
package com.jetbrains.cidr.execution.build.runners

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.task.ProjectTask
import com.intellij.task.ProjectTaskContext
import com.intellij.task.ProjectTaskRunner
import com.intellij.util.concurrency.FutureResult
import org.jetbrains.annotations.NonNls
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import java.util.UUID

abstract class CidrProjectTaskRunner : ProjectTaskRunner() {
  @NonNls
  abstract fun getBuildSystemId(): String

  /**
   * A null result makes BackgroundableProjectTaskRunner drop the task while collecting, or fail
   * the session while running.
   */
  abstract fun runnerForTask(task: ProjectTask, project: Project): CidrTaskRunner?

  override fun run(project: Project, context: ProjectTaskContext, vararg tasks: ProjectTask): Promise<Result> {
    if (project.isDisposed) {
      // Returns a rejected promise at once; nothing is queued for a disposed project.
      return Promises.rejectedPromise("Project is already disposed")
    }
    val resultPromise = AsyncPromise<Result>()
    // Uses the context's session id when it has one, otherwise a fresh random UUID for this run.
    val sessionId = context.getSessionId()?: UUID.randomUUID()
    val waitingIndicator = FutureResult<ProgressIndicator>()
    val queuedTask = BackgroundableProjectTaskRunner(
      project, tasks, this, resultPromise, sessionId, context, waitingIndicator
    )
    if (!ApplicationManager.getApplication().isHeadlessEnvironment) {
      // Queued before the build runs so the user sees a cancellable waiting task. Its indicator is
      // what the background runner checks for cancellation before it starts.
      WaitingTask(project, waitingIndicator, queuedTask.executionStarted).queue()
    }
    // One queue per build system id, so sessions for the same build system run one after another.
    project.service<CidrBuildSessionsQueueManager>()
      .buildQueue(getBuildSystemId())
      .run(queuedTask, ModalityState.NON_MODAL, EmptyProgressIndicator())
    return resultPromise
  }
}
