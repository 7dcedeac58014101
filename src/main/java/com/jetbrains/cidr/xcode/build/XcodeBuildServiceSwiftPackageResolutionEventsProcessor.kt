/*
 * Tracks Swift package resolution per workspace so callers can block until it ends. process
 * records start or finish events and queues a merged update keyed by workspace id. The update
 * drains that workspace's events, cancels alternating pairs, and then replays them: a start
 * installs a held semaphore as a wait token and a finish releases and removes it. waitFor polls
 * that token until it is released or the progress indicator is cancelled.
 */
package com.jetbrains.cidr.xcode.build

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.util.concurrency.Semaphore
import com.intellij.util.ui.update.MergingUpdateQueue
import com.intellij.util.ui.update.Update
import java.util.concurrent.ConcurrentHashMap

internal class XcodeBuildServiceSwiftPackageResolutionEventsProcessor {
    private companion object {
        val LOG = Logger.getInstance("#" + this::class.java.`package`.name)
    }

    /**
     * Wait tokens keyed by workspace id; a present token means resolution is in progress.
     */
    private val swiftPackageResolutionWaitTokens = ConcurrentHashMap<Int, Semaphore>()
    /**
     * Updates queued within 50 ms for the same workspace id merge into one run.
     */
    private val swiftPackageResolutionEventsQueue = MergingUpdateQueue("Swift Package Resolution Events", 50, true, null)
    /**
     * Pending events per workspace, in arrival order; guarded by synchronizing on this map.
     */
    private val swiftPackageResolutionEvents = mutableMapOf<Int, MutableList<EventType>>()

    enum class EventType {
        START, FINISH;

        companion object {
            fun from(isStartEvent: Boolean) = if (isStartEvent) START else FINISH
        }
    }

    fun process(isStartEvent: Boolean, workspaceId: Int) {
        val event = EventType.from(isStartEvent)
        LOG.debug("queue swift package resolution event=$event workspaceId=$workspaceId")
        synchronized(swiftPackageResolutionEvents) {
            swiftPackageResolutionEvents.computeIfAbsent(workspaceId) { mutableListOf() } += event
        }
        swiftPackageResolutionEventsQueue.queue(object : Update(workspaceId) {
            override fun run() {
                processSwiftResolutionEvents(workspaceId)
            }
        })
    }

    internal fun processSwiftResolutionEvents(workspaceId: Int) {
        synchronized(swiftPackageResolutionEvents) {
            // Returns when another merged run already drained this workspace's events.
            val queuedEvents = swiftPackageResolutionEvents.remove(workspaceId) ?: return
            collapseEvents(queuedEvents)
            for (event in queuedEvents) {
                LOG.debug("process swift package resolution event=$event workspaceId=$workspaceId")
                when (event) {
                    EventType.START -> {
                        removeWaitToken(workspaceId)
                        // Any earlier token is released first so its waiters are not stranded.
                        swiftPackageResolutionWaitTokens[workspaceId] = Semaphore(1)
                    }

                    EventType.FINISH -> {
                        removeWaitToken(workspaceId)
                    }
                }
            }
        }
    }

    /**
     * Removes the last two events while they differ, working backwards; e.g. START, START, FINISH
     * leaves START, and START, FINISH, START, FINISH leaves an empty list.
     */
    private fun collapseEvents(events: MutableList<EventType>) {
        var idx = events.lastIndex
        while (idx in 1..events.lastIndex && events[idx] != events[idx - 1]) {
            events.removeAt(idx--)
            events.removeAt(idx--)
        }
    }

    fun waitFor(workspaceId: Int, progressIndicator: ProgressIndicator?) {
        LOG.debug("Start waiting for BuildService to resolve swift packages")
        try {
            // The token is read once, so with no resolution in progress this returns at once.
            var swiftResolutionSemaphore = swiftPackageResolutionWaitTokens[workspaceId]
            // Polls every 100 ms so cancellation through the indicator is noticed between waits.
            while (swiftResolutionSemaphore != null && !swiftResolutionSemaphore.waitFor(100)) {
                progressIndicator?.checkCanceled()
            }
        }
        catch (t: Throwable) { // catch unchecked too
            LOG.debug("Cancelled waiting for BuildService to resolve swift packages")
            throw t
        }
        LOG.debug("Finished waiting for BuildService to resolve swift packages")
    }

    fun removeWaitToken(workspaceId: Int) {
        // Releasing the semaphore wakes any waitFor loop blocked on this workspace.
        swiftPackageResolutionWaitTokens.remove(workspaceId)?.up()
    }
}
