// Stand-in for the host profiler's SimpleProfilerSettingsState: the settings of a sampling profiler.
package com.intellij.profiler.dtrace

class SimpleProfilerSettingsState(
  var executablePath: String? = null,
  var samplingFrequency: Int = 0,
  var outputDirectory: String? = null,
  var deleteOutputOnExit: Boolean = true,
  var defaultCmdArgs: List<String> = emptyList(),
  var processInlineFunctions: Boolean = false
)

/** Settings for DTrace as a fresh state holds them. */
fun getDefaultDTraceSettings(): SimpleProfilerSettingsState = SimpleProfilerSettingsState()
