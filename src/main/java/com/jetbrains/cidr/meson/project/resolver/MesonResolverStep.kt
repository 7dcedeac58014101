/*
 * Wraps one stage of a Meson reload in start and finish events sent to the reload's listener.
 * execute opens an event with a fresh id under the context's current event and makes it current,
 * so messages reported during doExecute nest under it. The finally block then restores the parent
 * and sends the finish event carrying a success, skipped or failure result. Cancellation counts as
 * skipped; other throwables count as failures, and Exceptions are also reported as errors before
 * being rethrown.
 */
package com.jetbrains.cidr.meson.project.resolver

import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemFinishEventImpl
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemStartEventImpl
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemTaskExecutionEvent
import com.intellij.openapi.externalSystem.model.task.event.FailureImpl
import com.intellij.openapi.externalSystem.model.task.event.FailureResultImpl
import com.intellij.openapi.externalSystem.model.task.event.OperationResult
import com.intellij.openapi.externalSystem.model.task.event.SkippedResultImpl
import com.intellij.openapi.externalSystem.model.task.event.SuccessResultImpl
import com.intellij.openapi.externalSystem.model.task.event.TaskOperationDescriptorImpl
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException

/**
 * One stage of a Meson reload, reported to the reload's listener as an event of its own under the current one; while
 * it runs, the messages of the reload are reported under it.
 */
abstract class MesonResolverStep<T> {
  abstract val name: String

  abstract val displayName: String

  protected abstract suspend fun doExecute(resolverContext: MesonResolverContext): T

  suspend fun execute(resolverContext: MesonResolverContext): T {
    val parent = resolverContext.currentEvent
    val descriptor = TaskOperationDescriptorImpl(displayName, System.currentTimeMillis(), name)
    // A random suffix keeps ids distinct when the same step runs more than once in a reload.
    val eventId = "$name:${UUID.randomUUID()}"
    val startEvent = ExternalSystemStartEventImpl(eventId, parent.id, descriptor)
    resolverContext.listener.onStatusChange(ExternalSystemTaskExecutionEvent(resolverContext.taskId, startEvent))
    // Set only after the start event is sent; the finally block puts the parent back, so nested
    // steps unwind in order.
    resolverContext.currentEvent = MesonEventData(eventId, descriptor, startEvent)
    var result: OperationResult? = null
    try {
      return doExecute(resolverContext).also {
        result = SuccessResultImpl(descriptor.eventTime, System.currentTimeMillis(), false)
      }
    }
    catch (e: CancellationException) {
      // This catch must precede the Throwable one, or cancellation would be reported as a failure.
      result = SkippedResultImpl(descriptor.eventTime, System.currentTimeMillis())
      throw e
    }
    catch (e: Throwable) {
      result = FailureResultImpl(descriptor.eventTime, System.currentTimeMillis(), listOf(FailureImpl(e.message, e.toString(), emptyList())))
      // Errors that are not Exceptions still get a failure result but no issue event.
      if (e is Exception) resolverContext.reportFailure(e)
      throw e
    }
    finally {
      resolverContext.currentEvent = parent
      val finishEvent = ExternalSystemFinishEventImpl(eventId, parent.id, descriptor, result)
      resolverContext.listener.onStatusChange(ExternalSystemTaskExecutionEvent(resolverContext.taskId, finishEvent))
    }
  }
}
