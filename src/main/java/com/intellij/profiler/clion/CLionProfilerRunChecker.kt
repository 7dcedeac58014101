package com.intellij.profiler.clion

import com.intellij.execution.configurations.RunProfile
import com.intellij.openapi.util.SystemInfo

/**
 * The profilers this IDE offers: perf on Linux, DTrace on macOS, for the configurations
 * [isCompatible] accepts.
 */
class CLionProfilerRunChecker : ProfilerRunChecker {
  override fun isPerfProfilerCanBeUsed(): Boolean = clionProfilerCanBeUsed && SystemInfo.isLinux

  override fun isDTraceProfilerCanBeUsed(): Boolean = clionProfilerCanBeUsed && SystemInfo.isMac

  override fun isProfilerCompatible(configuration: RunProfile): Boolean = configuration.isCompatible()
}
