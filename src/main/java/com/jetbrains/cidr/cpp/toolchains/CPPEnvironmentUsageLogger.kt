/*
 * Registers the "cpp.environment" usage-statistics group with one event, "created", whose single
 * field records which CPPToolSet kind an environment was created for.
 */
package com.jetbrains.cidr.cpp.toolchains

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventId1
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import kotlin.jvm.JvmField

object CPPEnvironmentUsageLogger : CounterUsagesCollector() {
  private val GROUP = EventLogGroup("cpp.environment", 1)

  @JvmField
  val CREATED: EventId1<CPPToolSet.Kind> = GROUP.registerEvent("created", EventFields.Enum("toolset", CPPToolSet.Kind::class.java))

  override fun getGroup(): EventLogGroup = GROUP
}
