package com.jetbrains.cidr.external.system.service

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.progress.ProgressIndicator

import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the progress indicator of each running external task, so that cancelling the task cancels
 * its indicator.
 */
@Service
class ExternalTaskIndicatorCancellationService {
  private val taskToIndicator = ConcurrentHashMap<ExternalSystemTaskId, ProgressIndicator>()

  fun start(task: ExternalSystemTaskId, indicator: ProgressIndicator) {
    taskToIndicator[task] = indicator
  }

  fun finish(task: ExternalSystemTaskId) {
    taskToIndicator.remove(task)
  }

  /**
   * False when the task is not running (finished or never started).
   */
  fun cancel(task: ExternalSystemTaskId): Boolean {
    val indicator = taskToIndicator.remove(task) ?: return false
    indicator.cancel()
    return true
  }

  companion object {
    fun getInstance(): ExternalTaskIndicatorCancellationService = service()
  }
}
