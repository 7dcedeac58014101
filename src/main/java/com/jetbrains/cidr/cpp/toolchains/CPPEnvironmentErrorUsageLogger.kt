/*
 * Defines a feature-usage counter group for C++ environment errors with one event that records
 * which tool was not found; the tool name is restricted to an allowed list.
 */
package com.jetbrains.cidr.cpp.toolchains

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventId1
import com.intellij.internal.statistic.eventLog.events.StringEventField
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector

object CPPEnvironmentErrorUsageLogger : CounterUsagesCollector() {
  private val GROUP = EventLogGroup("cpp.environment.errors", 2)

  override fun getGroup(): EventLogGroup {
    return GROUP
  }

  /**
   * Must be declared before TOOL_NOT_FOUND, since properties initialize in order; only "CMake"
   * passes validation as is.
   */
  private val KNOWN_TOOLS: StringEventField = EventFields.String("tool", listOf("CMake"))

  val TOOL_NOT_FOUND: EventId1<String> = GROUP.registerEvent("tool.not.found", KNOWN_TOOLS)
}
