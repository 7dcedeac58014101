/*
 * Reports project usage statistics for live watches: on each collection it reads the project's
 * LiveWatchesService and emits one debug event. That event holds the expression count, the
 * sampling time in milliseconds and the visible column names.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets.live

import com.intellij.internal.statistic.beans.MetricEvent
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

internal class LiveWatchesUsageCollector : ProjectUsagesCollector() {
  companion object {
    private val GROUP = EventLogGroup("cidr.embedded.live.watches", 1)

    /**
     * Only these column names are allowed as values of the visible fields list.
     */
    private val FIELDS_FIELD = EventFields.StringList("visible_fields", listOf("watch", "type", "value", "max", "min", "changes"))

    private val EVENT = GROUP.registerEvent("debug", EventFields.Int("expressions"), EventFields.Int("sampling_time_ms"), FIELDS_FIELD)
  }

  override fun getGroup() = GROUP

  override fun getMetrics(project: Project): Set<MetricEvent> {
    val service = project.service<LiveWatchesService>()
    // Keeps only the text after the last dot of each format name, e.g. "a.b.max" becomes "max".
    val shownColumns = service.columnFormats.map { it.name.substringAfterLast('.') }.toList()
    return setOf(EVENT.metric(service.expressions.size, service.samplingTimeMs, shownColumns))
  }
}
