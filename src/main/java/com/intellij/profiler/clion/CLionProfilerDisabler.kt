package com.intellij.profiler.clion

import com.intellij.execution.configurations.RunProfile
import com.intellij.openapi.extensions.ExtensionPointName

/**
 * Extension point contract: a run configuration that any registered disabler names is not offered
 * to the profiler (see [isCompatible]).
 */
interface CLionProfilerDisabler {
  fun disableCLionProfilerFor(runConfiguration: RunProfile): Boolean

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<CLionProfilerDisabler>("com.intellij.profiler.clion.profilerDisabler")
  }
}
