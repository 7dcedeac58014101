/*
 * Validates the saved CPP profiler settings before a profiling launch, returning the first failure
 * as an ExecutionException, or null when every check passes.
 */
@file:JvmName("DTraceProfilerConfigurationExtensionKt")

package com.intellij.profiler.clion

import com.intellij.execution.ExecutionException
import com.intellij.openapi.project.Project
import com.intellij.profiler.validateFrequency
import com.intellij.profiler.validateLocalPath

fun validateDTraceSettings(project: Project): ExecutionException? {
  val settings = CPPProfilerSettings.instance.state

  // A missing executable path is validated as an empty string.
  validateLocalPath(settings.executablePath ?: "", "DTrace executable", project, profilerConfigurable::class.java)?.let { return it }
  validateFrequency(settings.samplingFrequency, project, profilerConfigurable::class.java)?.let { return it }

  return null
}
