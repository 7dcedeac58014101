/*
 * Declares a counter statistics group with three events and returns it from getGroup, so the
 * platform collects whatever is logged on the public event fields below.
 */
package com.jetbrains.cmake.documentation

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventId1
import com.intellij.internal.statistic.eventLog.events.EventId2
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector

/** Usage statistics of the CMake documentation: pages requested and shown, links clicked. */
internal class CMakeDocumentationUsageCollector : CounterUsagesCollector() {
  override fun getGroup(): EventLogGroup = GROUP

  companion object {
    /**
     * Each event below registers itself on this group as its field is set, so the group has to be
     * declared first; the 1 is the group's version.
     */
    private val GROUP = EventLogGroup("cmake.documentation", 1)

    @JvmField
    val REQUESTED: EventId1<Class<*>> = GROUP.registerEvent("requested", EventFields.Class("element"))

    /**
     * Records the kind of the page shown and whether the request carried an anchor.
     */
    @JvmField
    val SHOWN: EventId2<DocumentationKind, Boolean> =
      GROUP.registerEvent("shown", EventFields.Enum("kind", DocumentationKind::class.java), EventFields.Boolean("anchor"))

    @JvmField
    val LINK_CLICKED: EventId1<Boolean> = GROUP.registerEvent("link.clicked", EventFields.Boolean("anchor"))
  }
}
