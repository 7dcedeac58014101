/*
 * Records CMake exit codes for configure and build runs as usage statistics. Each event stores
 * only whether the exit code was zero, never the code itself.
 */
package com.jetbrains.cidr.cpp.cmake.stats

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector

import kotlin.jvm.JvmStatic

object CMakeExitCodeCollector : CounterUsagesCollector() {
  override fun getGroup() = GROUP

  private const val GROUP_NAME = "cmake.exit.code"

  private val GROUP = EventLogGroup(GROUP_NAME, 3)
  private val CONFIGURE = GROUP.registerEvent("configure", EventFields.Boolean("is_zero"))
  private val BUILD = GROUP.registerEvent("build", EventFields.Boolean("is_zero"))

  @JvmStatic
  fun logConfigureExitCode(exitCode: Int) = CONFIGURE.log(exitCode == 0)

  @JvmStatic
  fun logBuildExitCode(exitCode: Int) = BUILD.log(exitCode == 0)
}
