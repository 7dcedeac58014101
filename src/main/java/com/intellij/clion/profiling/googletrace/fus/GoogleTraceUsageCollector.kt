package com.intellij.clion.profiling.googletrace.fus

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventId
import com.intellij.internal.statistic.eventLog.events.EventId1
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector

/**
 * Usage events of the CMake trace profiler: profiling options added, the found-traces balloon shown,
 * and how parsing a trace file went.
 */
internal class GoogleTraceUsageCollector : CounterUsagesCollector() {
  override fun getGroup(): EventLogGroup = GROUP

  companion object {
    private val GROUP = EventLogGroup("cidr.profiler.google.trace", 1)

    val addProfilerOptionsCMake: EventId = GROUP.registerEvent("add.profiler.options.cmake")

    val notificationOpened: EventId = GROUP.registerEvent("notification.opened")

    val parsingFileDuration: EventId1<Long> = GROUP.registerEvent("parsing.file.duration", EventFields.Long("duration_ms"), "")

    val parsingFailed: EventId = GROUP.registerEvent("parsing.failed")
  }
}
