/*
 * Validates the DTrace profiler settings and returns the first problem as an ExecutionException,
 * or null when all checks pass. Callers decide whether to throw it.
 */
@file:JvmName("DTraceProfilerConfigurationExtensionKt")

package com.intellij.profiler.clion

import com.intellij.execution.ExecutionException
import com.intellij.openapi.project.Project
import com.intellij.profiler.validateFrequency
import com.intellij.profiler.validateLocalPath
import com.intellij.profiler.clion.dtrace.DTraceProfilerSettings

fun validateDTraceSettings(project: Project): ExecutionException? {
  val dTraceSettings = DTraceProfilerSettings.getInstance().state
  val dTracePath = dTraceSettings.executablePath ?: ""

  // The Elvis operator short-circuits, so the sampling frequency is checked only when the
  // executable path check returns null.
  return validateLocalPath(
    path = dTracePath,
    description = "DTrace executable",
    project,
    ProfilerConfigurable::class.java
  ) ?: validateFrequency(dTraceSettings.samplingFrequency, project, ProfilerConfigurable::class.java)
}
