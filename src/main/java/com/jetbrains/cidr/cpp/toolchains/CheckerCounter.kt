/*
 * Usage counter in the "cmake.checker" statistics group, version 2, with one "error" event that
 * carries the kind of the toolset being checked.
 */
package com.jetbrains.cidr.cpp.toolchains

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EnumEventField
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventId1
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector

object CheckerCounter : CounterUsagesCollector() {
  private val GROUP = EventLogGroup("cmake.checker", 2)
  override fun getGroup(): EventLogGroup {
    return GROUP
  }

  /**
   * The kind is logged as its toString text.
   */
  private val VALUES: EnumEventField<CPPToolSet.Kind> = EventFields.Enum("kind", CPPToolSet.Kind::class.java, { it.toString() })

  /**
   * Callers log through this field, passing the toolset kind.
   */
  @JvmField
  val ERROR: EventId1<CPPToolSet.Kind> = GROUP.registerEvent("error", VALUES)

}
