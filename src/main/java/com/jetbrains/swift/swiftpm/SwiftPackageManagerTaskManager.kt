/*
 * Task manager for Swift Package Manager tasks that does not support cancellation.
 */
package com.jetbrains.swift.swiftpm

import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener
import com.intellij.openapi.externalSystem.task.ExternalSystemTaskManager
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerExecutionSettings

class SwiftPackageManagerTaskManager : ExternalSystemTaskManager<SwiftPackageManagerExecutionSettings> {

    /**
     * Always returns false, reporting that the task was not cancelled; the listener gets no
     * notification.
     */
    override fun cancelTask(id: ExternalSystemTaskId, listener: ExternalSystemTaskNotificationListener): Boolean {
        return false
    }
}
