/*
 * Program runner for the Coverage executor on CIDR configurations. canRun accepts only
 * configurations for which some CidrCoverageEngine applies. createConfigurationData supplies
 * CoverageRunnerData, which is the settings type that coverage-aware extensions test for.
 * doExecute records usage and then delegates to the base runner.
 */
package com.jetbrains.cidr.execution.coverage

import com.intellij.coverage.CoverageRunnerData
import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.ConfigurationInfoProvider
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.RunContentDescriptor
import com.jetbrains.cidr.execution.CidrRunner

class CidrCoverageProgramRunner: CidrRunner() {
  override fun getRunnerId(): String = "CidrCoverageRunner"

  override fun canRun(executorId: String, profile: RunProfile): Boolean {
    // The engine lookup comes before super.canRun, so the base runner's own checks are reached
    // only for configurations that have a coverage engine.
    return executorId == "Coverage" && profile is RunConfigurationBase<*> && CidrCoverageEngine.getApplicableEngine(profile) != null && super.canRun(executorId, profile)
  }

  override fun createConfigurationData(settingsProvider: ConfigurationInfoProvider): RunnerSettings? {
    return CoverageRunnerData()
  }

  override fun doExecute(state: RunProfileState, environment: ExecutionEnvironment): RunContentDescriptor? {
    val profile: RunProfile = environment.runProfile
    if (profile is RunConfigurationBase<*>) {
      val engine = CidrCoverageEngine.getApplicableEngine(profile)
      if (engine != null) {
        // Usage is recorded under GCOV_RUNNER whichever engine matched.
        CidrCoverageUsageTriggerCollector.EXECUTE.log(CidrCoverageUsageTriggerCollector.GCOV_RUNNER)
        triggerUsage(environment.runnerAndConfigurationSettings)
        return super.doExecute(state, environment)
      }
    }
    // Reached when the profile is not a RunConfigurationBase or no engine applies to it. The run
    // then fails with a localized message.
    cidrCoverageLog.warn("Cannot execute code coverage")
    throw ExecutionException(CidrCoverageBundle.message("coverage.not.available"))
  }
}
