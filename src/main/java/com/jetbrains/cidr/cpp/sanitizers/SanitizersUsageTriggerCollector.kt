/*
 * Reports one usage event per sanitizer run through the platform's counter statistics, carrying
 * whether the reports were shown as a tree.
 */
package com.jetbrains.cidr.cpp.sanitizers

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventId1
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector

/** Counts runs with sanitizers, and whether their reports were shown as a tree. */
object SanitizersUsageTriggerCollector : CounterUsagesCollector() {
  private val GROUP = EventLogGroup("cidr.sanitizers.usage", 1)
  private val RUN: EventId1<Boolean> = GROUP.registerEvent("run", EventFields.Boolean("visual"))

  override fun getGroup(): EventLogGroup = GROUP

  /**
   * Each call logs one run event whose visual field is the argument.
   */
  @JvmStatic
  fun trigger(useVisualRepresentation: Boolean) = RUN.log(useVisualRepresentation)
}
