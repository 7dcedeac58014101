/*
 * Records in a concurrent set the working directory of each project-resolve task started under the
 * system id ID.
 */
package com.jetbrains.cidr.cpp.compdb

import com.intellij.concurrency.ConcurrentCollectionFactory
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskType

/**
 * Collects the working directories of compdb resolve tasks that have been started.
 */
class CheckInitialStateListener: ExternalSystemTaskNotificationListener {
  /**
   * Concurrent so onStart can add while other threads read; repeated starts leave one entry.
   */
  val alreadyRefreshed: MutableSet<String> = ConcurrentCollectionFactory.createConcurrentSet()

  override fun onStart(taskId: ExternalSystemTaskId, workingDir: String?) {
    if (ID == taskId.projectSystemId) {
      if (taskId.type == ExternalSystemTaskType.RESOLVE_PROJECT) {
        // A null working directory here throws NullPointerException.
        alreadyRefreshed.add(workingDir!!)
      }
    }
  }
}
