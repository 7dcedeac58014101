package com.jetbrains.cidr.cpp.makefile.project

import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener
import com.intellij.openapi.externalSystem.task.ExternalSystemTaskManager
import com.jetbrains.cidr.cpp.makefile.settings.MakefileExecutionSettings
import com.jetbrains.cidr.external.system.service.ExternalTaskDisposableCancellationService

/**
 * Task manager of the Makefile external system: make targets are built by the build task runners,
 * so what is left here is cancelling a running task through the cancellation disposable that the
 * task registered under its id.
 */
class MakefileTaskManager : ExternalSystemTaskManager<MakefileExecutionSettings> {
    override fun cancelTask(id: ExternalSystemTaskId, listener: ExternalSystemTaskNotificationListener): Boolean =
        ExternalTaskDisposableCancellationService.getInstance().cancel(id)
}
