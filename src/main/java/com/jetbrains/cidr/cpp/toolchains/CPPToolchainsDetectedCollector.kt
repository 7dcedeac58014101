package com.jetbrains.cidr.cpp.toolchains

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventId1
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector

import kotlin.jvm.JvmField

@Suppress("UnstableApiUsage")
object CPPToolchainsDetectedCollector : CounterUsagesCollector() {

  /**
   * The group id and version 1 identify these events in the usage log; registered events and their
   * fields belong to this version, so changing a field likely needs a version bump.
   */
  private val GROUP: EventLogGroup = EventLogGroup("cpp.toolchains.counter", 1)

  /**
   * This event is recorded with count of detected toolchains. The field "number" is populated with this value.
   */
  @JvmField
  val DETECTED: EventId1<Int> = GROUP.registerEvent("detected", EventFields.Int("number"))

  /**
   * Returns the same GROUP that DETECTED was registered on, so the collector reports that event.
   */
  override fun getGroup(): EventLogGroup = GROUP
}
