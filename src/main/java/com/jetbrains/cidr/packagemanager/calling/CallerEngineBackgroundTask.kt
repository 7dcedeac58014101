/*
 * Builds and queues an IntelliJ background task that runs a status-producing call and then hands
 * the status to registered handlers. The configuration methods return this through apply, so they
 * chain, and they must run before invoke, which reads the title, cancellable flag and background
 * option when it builds the task. When the task runs, the onRun hooks get the wrapped indicator
 * first and then the getter runs. An exception from the getter goes to the exception handler and
 * ends the run; otherwise a result triggers the success chain and a problem triggers the failed
 * chain.
 */
package com.jetbrains.cidr.packagemanager.calling

import com.intellij.notification.Notification
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.progress.PerformInBackgroundOption
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.getLogger

class CallerEngineBackgroundTask<R>(
  var title: String,
  var getterMethod: (CallEngineProgressIndicator) -> CallEngineStatus<R>,
  var project: Project
) {

  /**
   * Passed to the Backgroundable in invoke; only cancellable() turns it on.
   */
  private var canBeCancelled = false
  private var background: PerformInBackgroundOption = Task.Backgroundable.ALWAYS_BACKGROUND

  private val onRun: MutableList<(CallEngineProgressIndicator) -> Unit> = mutableListOf()
  private val successfulChain: MutableList<(CallEngineStatus<R>) -> Unit> = mutableListOf()
  private val failedChain: MutableList<(CallEngineStatus<R>) -> Unit> = mutableListOf()
  /**
   * Logs by default; setExceptionChain replaces this handler rather than adding another.
   */
  private var exceptionChain: ((Exception) -> Unit)? = { getLogger().error(it) }

  operator fun invoke() {
    try {
      object : Task.Backgroundable(project, title, canBeCancelled, background) {
        override fun run(indicator: ProgressIndicator) {
          val wrapperIndicator = CallEngineProgressIndicator(indicator)

          onRun.forEach { runLink ->
            runLink(wrapperIndicator)
          }

          val answer = try {
            getterMethod(wrapperIndicator)
          } catch (e: Exception) {
            exceptionChain?.invoke(e)
            // Returning here skips both the success and failed chains for a getter that threw.
            return
          }


          // Both checks are independent, so a status with a result and a problem runs both chains,
          // and one with neither runs none.
          if (answer.result != null) {
            successfulChain.forEach { chainLink ->
              chainLink(answer)
            }
          }
          if (answer.problem != null) {
            failedChain.forEach { chainLink ->
              chainLink(answer)
            }
          }
        }
      }.queue()
    } catch (e: Exception) {
      // This catch covers only building and queuing the task, not run, which executes later.
      getLogger().error(e)
    }
  }

  fun addSuccessfulChainLink(chainLink: (status: CallEngineStatus<R>) -> Unit) =
    apply { successfulChain.add(chainLink) }

  fun addFailedChainLink(chainLink: (status: CallEngineStatus<R>) -> Unit) =
    apply { failedChain.add(chainLink) }

  fun addOnRunChainLink(chainLink: (indicator: CallEngineProgressIndicator) -> Unit) =
    apply { onRun.add(chainLink) }

  fun setExceptionChain(chainLink: (e: Exception) -> Unit) =
    apply { exceptionChain = chainLink }

  fun cancellable() = apply { canBeCancelled = true }


  private fun makeNotification(
    status: CallEngineStatus<R>,
    content: (status: CallEngineStatus<R>) -> String,
    notificationType: NotificationType,
    action: ((status: CallEngineStatus<R>, notification: Notification) -> Unit)?
  ) {
    // Nothing is posted when the project has no tool window with this id; the action callback gets
    // the notification before it is shown.
    ToolWindowManager.getInstance(project).getToolWindow("Vcpkg")?.also { toolWindow ->
      val notification =
        NotificationGroupManager.getInstance().getNotificationGroup("Package Manager Tool Window Group")
          .createNotification(
            content(status),
            notificationType,
          )

      action?.also { func -> func(status, notification) }
      notification.notify(project)
    }
  }

  fun addSuccessfullyChainNotification(
    content: (status: CallEngineStatus<R>) -> String,
    notificationType: NotificationType = NotificationType.INFORMATION,
    action: ((status: CallEngineStatus<R>, notification: Notification) -> Unit)? = null
  ) = addSuccessfulChainLink { status ->
    makeNotification(status, content, notificationType, action)
  }

  fun addFailedChainNotification(
    content: (status: CallEngineStatus<R>) -> String,
    notificationType: NotificationType = NotificationType.ERROR,
    action: ((status: CallEngineStatus<R>, notification: Notification) -> Unit)? = null
  ) = addFailedChainLink { status ->
    makeNotification(status, content, notificationType, action)
  }

  fun setBackground(background: PerformInBackgroundOption) =
    apply { this.background = background }

  companion object {
    /**
     * Runs a task built with TaskBuilder in the background, cancellable when the task says so.
     */
    fun launchBackgroundEngineTask(task: TaskBuilder<*>) {
      // The task's return value is discarded for an empty status, which has neither result nor
      // problem, so success or failed links would not run.
      CallerEngineBackgroundTask(task.title, { indicator -> task(indicator); CallEngineStatus<Unit>() }, task.project)
        .apply { if (task.cancellable) cancellable() }
        .invoke()
    }
  }
}
