/*
 * Declares one counter event group, version 1, with a single event that carries one boolean field;
 * the platform finds the group through getGroup, and callers log through LINK_CLICKED.
 */
package com.jetbrains.cidr.lang.documentation

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventId1
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector

/** Usage statistics of the C/C++ documentation: links clicked, and whether they lead to cppreference.com. */
internal class CidrDocumentationUsageCollector : CounterUsagesCollector() {
  override fun getGroup(): EventLogGroup = GROUP

  companion object {
    private val GROUP = EventLogGroup("cidr.documentation", 1)

    /**
     * Exposed as a plain static field for Java callers.
     */
    @JvmField
    val LINK_CLICKED: EventId1<Boolean> = GROUP.registerEvent("link.clicked", EventFields.Boolean("cppreference"))
  }
}
