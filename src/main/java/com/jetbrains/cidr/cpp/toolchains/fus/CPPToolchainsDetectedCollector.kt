/*
 * Declares a counter usage-statistics group with one event, "detected", that carries a single
 * integer field; callers log through DETECTED and the platform reads the group through getGroup.
 */
package com.jetbrains.cidr.cpp.toolchains.fus

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventId1
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import kotlin.jvm.JvmField

object CPPToolchainsDetectedCollector : CounterUsagesCollector() {
  private val GROUP = EventLogGroup("cpp.toolchains.counter", 1)

  @JvmField
  val DETECTED: EventId1<Int> = GROUP.registerEvent("detected", EventFields.Int("number"))

  override fun getGroup(): EventLogGroup = GROUP
}
