package com.jetbrains.cidr.cpp.valgrind

import com.intellij.execution.configurations.RunProfile
import com.jetbrains.cidr.execution.CidrRunConfiguration
import com.jetbrains.cidr.execution.CidrRunner

/**
 * Runs the C/C++ configurations started with the Valgrind executor; ValgrindConfigurationExtension
 * knows the run by this runner's id and puts valgrind in front of the program.
 */
class ValgrindRunner : CidrRunner() {
  override fun getRunnerId(): String = RUNNER_ID

  override fun canRun(executorId: String, profile: RunProfile): Boolean =
    executorId == ValgrindExecutor.EXECUTOR_ID && profile is CidrRunConfiguration<*, *> &&
    ValgrindConfigurationExtension.isApplicableForConfiguration(profile) && super.canRun(executorId, profile)

  companion object {
    const val RUNNER_ID: String = "ValgrindRunner"
  }
}
