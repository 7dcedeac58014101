/*
 * Debug-logs the lifecycle of external-system tasks and ignores any task whose project system id
 * is not ID. Start, success, failure and cancel each log one line. A status change is logged only
 * when its task-execution progress event is a finish event with a failure result.
 */
package com.jetbrains.cidr.cpp.compdb.project

import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationEvent
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListenerAdapter
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemFinishEvent
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemTaskExecutionEvent
import com.intellij.openapi.externalSystem.model.task.event.FailureResult
import com.jetbrains.cidr.cpp.compdb.CompDBLog
import com.jetbrains.cidr.cpp.compdb.ID

class CompDBLoggingListener : ExternalSystemTaskNotificationListenerAdapter() {
  override fun onStart(id: ExternalSystemTaskId, workingDir: String?) {
    if (applicableTaskId(id)) {
      CompDBLog.LOG.debug("Task $id started in working directory: $workingDir")
    }
  }

  override fun onStatusChange(event: ExternalSystemTaskNotificationEvent) {
    // Checks the debug flag first, so non-debug runs skip the casts and the message join.
    if (!CompDBLog.LOG.isDebugEnabled || !applicableTaskId(event.id)) return

    if (event is ExternalSystemTaskExecutionEvent) {
      val finishEvent = event.progressEvent as? ExternalSystemFinishEvent ?: return
      val failureResult = finishEvent.operationResult as? FailureResult ?: return

      // Messages are joined with the default comma separator, and a null message becomes empty
      // text.
      CompDBLog.LOG.debug("Task ${event.id} failed with message: ${failureResult.failures.joinToString { it.message ?: "" }}")
    }
  }

  override fun onSuccess(id: ExternalSystemTaskId) {
    if (!applicableTaskId(id)) return

    CompDBLog.LOG.debug("Task $id finished successfully")
  }

  override fun onFailure(id: ExternalSystemTaskId, e: Exception) {
    if (!applicableTaskId(id)) return

    CompDBLog.LOG.debug("Task $id finished with failure: $e")
  }

  override fun onCancel(id: ExternalSystemTaskId) {
    if (!applicableTaskId(id)) return

    CompDBLog.LOG.debug("Task $id canceled")
  }

  companion object {
    /**
     * Only the task's project system id is compared; the task type is not checked.
     */
    private fun applicableTaskId(taskId: ExternalSystemTaskId): Boolean = ID == taskId.projectSystemId
  }
}
