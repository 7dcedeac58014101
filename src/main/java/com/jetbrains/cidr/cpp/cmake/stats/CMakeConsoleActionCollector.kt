/*
 * Counts uses of the CMake console action that fixes the minimum version. One event is logged when
 * the action is invoked and another when it reports a fix. Both events belong to one counter
 * group.
 */
package com.jetbrains.cidr.cpp.cmake.stats

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector

object CMakeConsoleActionCollector : CounterUsagesCollector() {
  override fun getGroup() = GROUP

  private const val GROUP_NAME = "cmake.console.actions"

  private val GROUP = EventLogGroup(GROUP_NAME, 3)
  private val FIX_MIN_VER_FIXED = GROUP.registerEvent("fix.min.version.fixed")
  private val FIX_MIN_VER_INVOKED = GROUP.registerEvent("fix.min.version.invoked")

  fun logFixMinimumVersionActionFixed() = FIX_MIN_VER_FIXED.log()

  fun logFixMinimumVersionActionInvoked() = FIX_MIN_VER_INVOKED.log()
}
