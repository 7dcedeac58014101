/*
 * Excludes CppFileRunConfiguration from CLion profiling by answering true only for that
 * configuration type.
 */
package com.jetbrains.cidr.cpp.runfile

import com.intellij.execution.configurations.RunProfile
import com.intellij.profiler.clion.CLionProfilerDisabler

class CppFileProfilerDisabler : CLionProfilerDisabler {
  override fun disableCLionProfilerFor(runConfiguration: RunProfile): Boolean {
    return runConfiguration is CppFileRunConfiguration
  }
}
