/*
 * Counts tool-window commands with a single event whose action field takes a ToolwindowAction
 * constant; callers log through ACTION_INVOKED.
 */
package com.jetbrains.cidr.meson.fus

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventId1
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector

/**
 * Which commands of the Meson tool window are run.
 */
object MesonToolwindowUsagesCollector : CounterUsagesCollector() {
  private val GROUP: EventLogGroup = EventLogGroup("cidr.meson.toolwindow", 1)

  override fun getGroup(): EventLogGroup = GROUP

  enum class ToolwindowAction {
    /**
     * The constants cover build, clean, the configure options, release archive, install,
     * subprojects and test, and adding one extends the field's allowed values.
     */
    BUILD, CLEAN, AUTO_FEATURES, BACKEND, BUILD_TYPE, DEFAULT_LIBRARY, OPTIMIZATION_LEVEL, WARNING_LEVEL,
    THREAT_WARNINGS_AS_ERRORS, CREATE_RELEASE_ARCHIVE, INSTALL, SUBPROJECTS, TEST
  }

  val ACTION_INVOKED: EventId1<ToolwindowAction> =
    GROUP.registerEvent("action.invoked", EventFields.Enum("action", ToolwindowAction::class.java))
}
