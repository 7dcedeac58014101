package com.intellij.profiler.clion

import com.intellij.execution.configurations.RunProfile
import com.intellij.openapi.util.SystemInfo
import com.jetbrains.cidr.cpp.execution.coredump.CidrCoreDumpRunConfiguration
import com.jetbrains.cidr.cpp.execution.gdbserver.GdbServerRunConfiguration

val clionProfilerCanBeUsed: Boolean = SystemInfo.isMac || SystemInfo.isLinux

fun RunProfile.isCompatible(): Boolean {
  // Profiling is offered only on macOS or Linux, never for gdbserver or core-dump
  // configurations, nor for those a registered disabler names.
  return clionProfilerCanBeUsed &&
         this !is GdbServerRunConfiguration &&
         this !is CidrCoreDumpRunConfiguration &&
         CLionProfilerDisabler.EP_NAME.extensionList.none { it.disableCLionProfilerFor(this) }
}
