/*
 * Builds run parameters for the live-watches sub-process: a new CLion GDB driver configuration
 * taken from the main one's project and C++ environment, paired with the main parameters'
 * installer.
 */
@file:JvmName("LiveWatchesSubProcessKt")

package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets.live

import com.jetbrains.cidr.cpp.execution.debugger.backend.CLionGDBDriverConfiguration
import com.jetbrains.cidr.execution.RunParameters
import com.jetbrains.cidr.execution.TrivialRunParameters

internal fun subProcessRunParameters(parameters: RunParameters): RunParameters {
  // The main configuration must be a CLionGDBDriverConfiguration with a non-null cppEnvironment;
  // otherwise a cast or null-assertion exception is thrown.
  val mainDriverConfiguration = parameters.debuggerDriverConfiguration as CLionGDBDriverConfiguration
  val driverConfiguration = CLionGDBDriverConfiguration(mainDriverConfiguration.project, mainDriverConfiguration.cppEnvironment!!, false, false)
  // continueAfterAttachNeeded is cleared for the sub-process's driver configuration.
  driverConfiguration.continueAfterAttachNeeded = false;

  return TrivialRunParameters(driverConfiguration, parameters.installer)
}
