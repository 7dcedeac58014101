/*
 * Registers the feature-usage counters for RTOS detection: one event when a session tries to
 * detect an RTOS and one when it finds it, each carrying the RtosType as an enum field.
 */
package com.jetbrains.cidr.cpp.execution.debugger.embedded.rtos

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.openapi.project.Project

/**
 * Counts RTOS detection in GDB sessions: each try (with the RTOS looked for) and each RTOS found.
 */
object RtosUsagesCollector : CounterUsagesCollector() {
  private val GROUP = EventLogGroup("cidr.embedded.rtos", 1)
  private val RTOS = EventFields.Enum("rtos", RtosType::class.java)
  /**
   * Both events use the same RTOS field, so each detected event carries the same kind of value as
   * a try event.
   */
  private val TRY_DETECT = GROUP.registerEvent("try.detect", RTOS)
  private val DETECTED = GROUP.registerEvent("detected", RTOS)

  override fun getGroup(): EventLogGroup = GROUP

  fun logTryDetectRtos(project: Project, rtosType: RtosType) = TRY_DETECT.log(project, rtosType)

  fun logRtosDetected(project: Project, rtosType: RtosType) = DETECTED.log(project, rtosType)
}
