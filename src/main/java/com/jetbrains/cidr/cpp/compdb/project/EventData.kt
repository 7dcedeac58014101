/*
 * Bundles a string id with a task operation descriptor and the start event issued for it.
 */
package com.jetbrains.cidr.cpp.compdb.project

import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemStartEvent
import com.intellij.openapi.externalSystem.model.task.event.TaskOperationDescriptor

internal data class EventData(
        val id: String,
        val descriptor: TaskOperationDescriptor,
        val startEvent: ExternalSystemStartEvent<out TaskOperationDescriptor>
)
