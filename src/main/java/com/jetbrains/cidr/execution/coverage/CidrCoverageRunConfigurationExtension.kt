/*
 * Takes part only for OCRunConfigurations that some composer runner accepts. It switches on only
 * when the run's settings are CoverageRunnerData. Both hooks look up the composer runner again by
 * configuration and do nothing when none is found.
 */
package com.jetbrains.cidr.execution.coverage

import com.intellij.coverage.CoverageRunnerData
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.process.ProcessHandler
import com.jetbrains.cidr.execution.CidrBuildTarget
import com.jetbrains.cidr.execution.CidrRunConfiguration
import com.jetbrains.cidr.execution.CidrRunConfigurationExtensionBase
import com.jetbrains.cidr.execution.ConfigurationExtensionContext
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.OCRunConfiguration

/**
 * Hands a coverage run (one with the coverage runner's settings) on to the registered composer runner of its
 * configuration: it prepares the command line, and gathers the data once the process ends.
 */
class CidrCoverageRunConfigurationExtension : CidrRunConfigurationExtensionBase() {
  /**
   * The OCRunConfiguration check is what the unchecked casts in the two hooks depend on.
   */
  override fun isApplicableFor(configuration: CidrRunConfiguration<*, *>): Boolean =
    configuration is OCRunConfiguration<*, *> && CidrCoverageComposerRunner.getInstance(configuration) != null

  /**
   * Any runner settings other than CoverageRunnerData, including null, turn the extension off for
   * that run.
   */
  override fun isEnabledFor(applicableConfiguration: CidrRunConfiguration<*, *>, runnerSettings: RunnerSettings?): Boolean =
    runnerSettings is CoverageRunnerData

  /**
   * The cast only narrows the generic type for the composer runner; runnerSettings and runnerId
   * are not passed on.
   */
  @Suppress("UNCHECKED_CAST")
  override fun patchCommandLine(configuration: CidrRunConfiguration<*, *>, runnerSettings: RunnerSettings?, environment: CidrToolEnvironment,
                                cmdLine: GeneralCommandLine, runnerId: String, context: ConfigurationExtensionContext) {
    CidrCoverageComposerRunner.getInstance(configuration)
      ?.beforeProcessExecution(configuration as OCRunConfiguration<*, out CidrBuildTarget<*>>, environment, cmdLine, context)
  }

  /**
   * Hands the process handler and runner settings to the composer runner for gathering data after
   * the process ends; runnerId is dropped.
   */
  @Suppress("UNCHECKED_CAST")
  override fun attachToProcess(configuration: CidrRunConfiguration<*, *>, handler: ProcessHandler, environment: CidrToolEnvironment,
                               runnerSettings: RunnerSettings?, runnerId: String, context: ConfigurationExtensionContext) {
    CidrCoverageComposerRunner.getInstance(configuration)
      ?.afterProcessTerminated(configuration as OCRunConfiguration<*, out CidrBuildTarget<*>>, handler, environment, runnerSettings, context)
  }
}
