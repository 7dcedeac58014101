/*
 * Reports CMake configure and build exit codes as usage-statistics events, keeping only whether
 * each code was zero. The companion registers one group with two events, each with a single
 * boolean field, and getGroup hands that group to the collector framework.
 */
package com.jetbrains.cidr.cpp.cmake.stats

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector

import kotlin.jvm.JvmStatic

class CMakeExitCodeCollector : CounterUsagesCollector() {
    override fun getGroup(): EventLogGroup = GROUP
    companion object {
      private const val GROUP_NAME = "cmake.exit.code"
      private val GROUP = EventLogGroup(GROUP_NAME, 1)
      private val CONFIGURE = GROUP.registerEvent("configure", EventFields.Boolean("is_zero"))
      private val BUILD = GROUP.registerEvent("build", EventFields.Boolean("is_zero"))

      /**
       * An exit code of 0 logs is_zero as true; any other value, negative ones included, logs
       * false.
       */
      @JvmStatic fun logConfigureExitCode(exitCode: Int) {
        CONFIGURE.log(exitCode == 0)
      }
      @JvmStatic fun logBuildExitCode(exitCode: Int) {
        BUILD.log(exitCode == 0)
      }
    }
}
