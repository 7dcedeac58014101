/*
 * Task manager for CompDB execution settings. Its only override, cancelTask, declines every
 * cancellation by returning false, and other members keep the interface's defaults.
 */
package com.jetbrains.cidr.cpp.compdb.project

import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener
import com.intellij.openapi.externalSystem.task.ExternalSystemTaskManager
import com.jetbrains.cidr.cpp.compdb.settings.CompDBExecutionSettings

class CompDBTaskManager : ExternalSystemTaskManager<CompDBExecutionSettings> {
    override fun cancelTask(id: ExternalSystemTaskId, listener: ExternalSystemTaskNotificationListener): Boolean {
        return false
    }
}
