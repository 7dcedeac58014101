/*
 * Gives TaskBuilder's callbacks one context per outcome of a vcpkg call: a success with its
 * result, a failure with its problem and execution id, or a thrown exception. The show helpers
 * post an IDE notification at a fixed severity through PackageManagerUtils and return the same
 * context, so several notifications can be chained in one callback.
 */
package com.jetbrains.cidr.packagemanager.calling

import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsContexts
import com.jetbrains.cidr.packagemanager.utils.PackageManagerUtils
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGPackageManager
import com.jetbrains.cidr.packagemanager.vcpkg.action.FullErrorOutputView

/**
 * The private constructor leaves the three nested classes as the only subtypes, so a when over a
 * context can be exhaustive.
 */
sealed class CallEngineStatusContext private constructor(
  val project: Project,
) {

  class SuccessfulContext<R>(project: Project, val result: R) : CallEngineStatusContext(project) {
    fun showInfo(message: @NlsContexts.NotificationContent String, actions: List<AnAction> = listOf()): SuccessfulContext<R> {
      PackageManagerUtils.makeNotification(project, message, NotificationType.INFORMATION, actions)
      return this
    }

    fun showWarn(message: @NlsContexts.NotificationContent String, actions: List<AnAction> = listOf()): SuccessfulContext<R> {
      PackageManagerUtils.makeNotification(project, message, NotificationType.WARNING, actions)
      return this
    }
  }

  /**
   * executionId is null when the failing call reported none; only the output-link helper depends
   * on it.
   */
  class FailedContext(
    project: Project,
    val problem: VcpkgExecutionFail,
    val executionId: Long?,
  ) : CallEngineStatusContext(project) {
    fun showError(message: @NlsContexts.NotificationContent String, actions: List<AnAction> = listOf()): FailedContext {
      PackageManagerUtils.makeNotification(project, message, NotificationType.ERROR, actions)
      return this
    }

    /**
     * With a null executionId no output action is attached, and the message appears as a plain
     * error notification.
     */
    fun showErrorWithOutputLink(message: @NlsContexts.NotificationContent String, pm: VCPKGPackageManager): FailedContext {
      val actions = if (executionId != null) {
        listOf(FullErrorOutputView.FullErrorOutputViewAction(pm, executionId, project))
      } else emptyList()
      showError(message, actions)
      return this
    }
  }

  /**
   * TaskBuilder's default exception callback rethrows this exception.
   */
  class ExceptionContext(
    project: Project,
    val exception: Exception,
  ) : CallEngineStatusContext(project)
}
