/*
 * Declares an extension point through which plugins report whether Perf or DTrace can be used and
 * which run profiles suit a profiler. Each companion function asks every registered extension and
 * returns true if any one agrees. With no extensions registered, every answer is false.
 */
package com.intellij.profiler.clion

import com.intellij.execution.configurations.RunProfile
import com.intellij.openapi.extensions.ExtensionPointName

interface ProfilerRunChecker {
  /**
   * The default ignores the profile and accepts it whenever either backend is usable.
   */
  fun canRun(profile: RunProfile): Boolean = isPerfProfilerCanBeUsed() || isDTraceProfilerCanBeUsed()

  fun isPerfProfilerCanBeUsed(): Boolean

  fun isDTraceProfilerCanBeUsed(): Boolean

  fun isProfilerCompatible(configuration: RunProfile): Boolean

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<ProfilerRunChecker>("com.intellij.profiler.clion.profilerRunChecker")

    fun canRun(profile: RunProfile): Boolean = EP_NAME.extensionList.any { it.canRun(profile) }

    /**
     * Unlike the profile overload, this goes through the companion aggregates rather than asking
     * extensions directly.
     */
    fun canRun(): Boolean = isPerfProfilerCanBeUsed() || isDTraceProfilerCanBeUsed()

    fun isPerfProfilerCanBeUsed(): Boolean = EP_NAME.extensionList.any { it.isPerfProfilerCanBeUsed() }

    fun isDTraceProfilerCanBeUsed(): Boolean = EP_NAME.extensionList.any { it.isDTraceProfilerCanBeUsed() }

    fun isProfilerCompatible(configuration: RunProfile): Boolean = EP_NAME.extensionList.any { it.isProfilerCompatible(configuration) }
  }
}
