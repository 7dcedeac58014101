/*
 * Bundles an event id, its operation descriptor and its start event.
 */
package com.jetbrains.cidr.meson.project.resolver

import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemStartEvent
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemStartEventImpl
import com.intellij.openapi.externalSystem.model.task.event.TaskOperationDescriptor
import com.intellij.openapi.externalSystem.model.task.event.TaskOperationDescriptorImpl

data class MesonEventData(
  val id: String?,
  val descriptor: TaskOperationDescriptor,
  val startEvent: ExternalSystemStartEvent<out TaskOperationDescriptor>,
) {
  companion object {
    /**
     * Builds a root event with a null id. Its descriptor has event time 0 and task name
     * taskId.toString() and is shared with the start event. The start event uses the same string
     * as its id and has a null parent id.
     */
    fun fakeRootEvent(taskId: ExternalSystemTaskId): MesonEventData = TaskOperationDescriptorImpl("", 0L, taskId.toString()).let { descriptor ->
      MesonEventData(
        id = null,
        descriptor = descriptor,
        startEvent = ExternalSystemStartEventImpl(taskId.toString(), null, descriptor)
      )
    }
  }
}
