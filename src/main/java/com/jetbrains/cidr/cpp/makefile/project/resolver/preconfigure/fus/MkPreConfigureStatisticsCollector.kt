/*
 * Counter collector owning the "cidr.makefile" event log group. Its one event, BUILD_SYSTEM,
 * records a detector class and is internal so other module code can log it.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.preconfigure.fus

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector

object MkPreConfigureStatisticsCollector : CounterUsagesCollector() {

  private val GROUP = EventLogGroup("cidr.makefile", 1)

  internal val BUILD_SYSTEM = GROUP.registerEvent("build.system.detected", EventFields.Class("build_system_detector_class"))

  override fun getGroup(): EventLogGroup = GROUP
}
