/*
 * Declares the outcome type for compilation-database reading and turns any outcome into a matching
 * pair of external-system start and finish events. Both events share one generated id and the
 * caller's parent id, so they can be grouped under that parent. The result's message becomes the
 * task description, and a failure also carries its description.
 */
package com.jetbrains.cidr.cpp.compdb.model

import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemFinishEvent
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemFinishEventImpl
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemStartEvent
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemStartEventImpl
import com.intellij.openapi.externalSystem.model.task.event.FailureImpl
import com.intellij.openapi.externalSystem.model.task.event.FailureResultImpl
import com.intellij.openapi.externalSystem.model.task.event.SuccessResultImpl
import com.intellij.openapi.externalSystem.model.task.event.TaskOperationDescriptorImpl
import java.util.UUID

fun convert(result: CompDBModelResult, parentEventId: String? = null): Pair<ExternalSystemStartEvent<*>, ExternalSystemFinishEvent<*>> {
  // A random UUID keeps each call's event id unique, even when two results have the same message.
  val resultEventId = "model-result:${UUID.randomUUID()}"
  val resultTaskDescriptor = TaskOperationDescriptorImpl(result.message, System.currentTimeMillis(), "model-result")
  val resultStartEvent = ExternalSystemStartEventImpl(resultEventId, parentEventId, resultTaskDescriptor)
  // Start and end times are both the start event's time, so the operation is reported with zero
  // duration. The `when` has no else branch and is exhaustive over the sealed subclasses. A
  // failure is reported with no nested causes.
  val resultEventResult = when (result) {
    is Success, is SuccessCommandObject -> SuccessResultImpl(resultStartEvent.eventTime, resultStartEvent.eventTime, true)
    is Failure -> FailureResultImpl(resultStartEvent.eventTime, resultStartEvent.eventTime, listOf(
      FailureImpl(result.message, result.description, listOf())))
  }
  val resultFinishEvent = ExternalSystemFinishEventImpl(resultEventId, parentEventId, resultTaskDescriptor, resultEventResult)
  return resultStartEvent to resultFinishEvent
}

/**
 * Outcome of reading a compilation database or one of its entries: a success or a [Failure], with
 * a message for the user.
 */
sealed class CompDBModelResult(val message: String, cause: Throwable? = null)
