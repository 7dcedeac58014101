/*
 * Forwards a running resolve process's output to an external system task listener and turns
 * recognised output lines into paired start and finish progress events. Each output chunk is
 * passed on as task output, then trimmed and tried against the Status patterns in declaration
 * order, and the first match is reported. A "Fetching" line opens a start event stored per
 * repository in startEvents. A later "Resolving" or "Checking out" line for that repository closes
 * it with a finish event. "Cloning" lines, and any non-fetch line with no earlier fetch, produce
 * no event.
 */
package com.jetbrains.swift.swiftpm.actions

import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemFinishEventImpl
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemStartEventImpl
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemTaskExecutionEvent
import com.intellij.openapi.externalSystem.model.task.event.SuccessResultImpl
import com.intellij.openapi.externalSystem.model.task.event.TaskOperationDescriptorImpl
import com.intellij.openapi.util.Key
import com.jetbrains.swift.swiftpm.SwiftPackageManagerLog
import org.intellij.lang.annotations.Language
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class SwiftPackageManagerResolveListener(
    private val taskId: ExternalSystemTaskId,
    private val parentEventId: String,
    private val listener: ExternalSystemTaskNotificationListener
) : ProcessAdapter() {

    /**
     * Maps a repository to its open start event; entries are added on FETCH and never removed, so
     * a second fetch of the same repository replaces the earlier entry.
     */
    private val startEvents = ConcurrentHashMap<String, ExternalSystemStartEventImpl<TaskOperationDescriptorImpl>>()

    /**
     * Tags for resolve events.
     */
    private enum class Status(@NonNls @Language("RegExp") pattern: String) {
        // Each pattern captures the text after its keyword as repoGroup, e.g. "Fetching foo"
        // yields "foo"; onTextAvailable tries them in this order.
        FETCH("""^Fetching (?<repoGroup>.*)$"""),
        CLONE("""^Cloning (?<repoGroup>.*)$"""),
        RESOLVE("""^(Resolving|Checking out) (?<repoGroup>.*) at (\d|.)*$""");

        val regex = pattern.toRegex()

        /**
         * Extracts the repository from `repoGroup`
         */
        fun parseRepository(text: String): String? =
            regex.matchEntire(text)?.groups?.get("repoGroup")?.value
    }


    /**
     * Reports resolve events into the external system.
     */
    private fun reportEvent(@Nls text: String, repository: String, status: Status) {
        // Looked up before the when so the guard below can require an earlier FETCH for CLONE and
        // RESOLVE lines.
        val startEvent = startEvents[repository]

        if (startEvent == null && status != Status.FETCH) {
            SwiftPackageManagerLog.LOG.warn("Unexpected resolve event: $text")
            return
        }

        // The descriptor is stamped with the current time, which becomes the end time of a
        // RESOLVE's success result.
        val eventDescriptor = taskOperationDescriptor(text, "resolve-$repository")
        val event = when (status) {
            // A fresh random id is created and remembered so the matching resolve line can reuse
            // it.
            Status.FETCH -> ExternalSystemStartEventImpl(UUID.randomUUID().toString(), parentEventId, eventDescriptor).also {
                startEvents[repository] = it
            }
            // Cloning lines only pass the guard; they report nothing.
            Status.CLONE -> return
            // Reuses the start event's id so the listener pairs the two, and spans from the start
            // event's time to now; the guard above ensures startEvent is non-null here.
            Status.RESOLVE -> ExternalSystemFinishEventImpl(
                startEvent!!.eventId, parentEventId, eventDescriptor,
                SuccessResultImpl(startEvent.eventTime, eventDescriptor.eventTime, true)
            )
        }

        listener.onStatusChange(ExternalSystemTaskExecutionEvent(taskId, event))
    }


    override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
        super.onTextAvailable(event, outputType)

        // The raw chunk is forwarded unchanged before any parsing; the flag is true only for
        // stdout.
        listener.onTaskOutput(taskId, event.text, outputType == ProcessOutputTypes.STDOUT)

        // Trailing whitespace, including the newline, is removed because the patterns must match
        // the whole line and "." does not match a line break.
        val text = event.text.trimEnd()
        for (status in Status.values()) {
            // The return stops at the first matching status, so a line is reported at most once.
            status.parseRepository(text)?.let { reportEvent(text, it, status); return }
        }
    }


    /**
     * Timestamps the descriptor at creation time.
     */
    private fun taskOperationDescriptor(@Nls text: String, @NonNls taskName: String): TaskOperationDescriptorImpl =
        TaskOperationDescriptorImpl(text, System.currentTimeMillis(), taskName)

}
