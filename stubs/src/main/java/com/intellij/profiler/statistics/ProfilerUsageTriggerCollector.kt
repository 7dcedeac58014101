// Stand-in for the host profiler's usage statistics: nothing is collected here.
package com.intellij.profiler.statistics

object ProfilerUsageTriggerCollector {
  @JvmStatic
  fun reportStart(profilerConfigurationTypeId: String, runConfigurationTypeId: String) {
  }
}
