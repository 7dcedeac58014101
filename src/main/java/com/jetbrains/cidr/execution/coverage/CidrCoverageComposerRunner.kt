/*
 * Extension point for coverage collectors of C-family run configurations. getInstance picks the
 * first registered runner whose isApplicableFor accepts the configuration. That runner gets
 * beforeProcessExecution with the command line and context ahead of the run, and
 * afterProcessTerminated with the process handler once the run ends.
 */
package com.jetbrains.cidr.execution.coverage

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.cidr.execution.CidrBuildTarget
import com.jetbrains.cidr.execution.CidrRunConfiguration
import com.jetbrains.cidr.execution.ConfigurationExtensionContext
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.OCRunConfiguration

/**
 * Prepares a coverage run of the configurations it applies to and gathers its data once the
 * process ends.
 */
abstract class CidrCoverageComposerRunner {
  abstract fun isApplicableFor(configuration: CidrRunConfiguration<*, *>): Boolean

  /**
   * CidrCoverageRunConfigurationExtension calls this from patchCommandLine, passing the command
   * line and context of the coming run.
   */
  abstract fun beforeProcessExecution(configuration: OCRunConfiguration<*, out CidrBuildTarget<*>>,
                                      environment: CidrToolEnvironment,
                                      cmdLine: GeneralCommandLine,
                                      context: ConfigurationExtensionContext)

  /**
   * CidrCoverageRunConfigurationExtension calls this from attachToProcess; runnerSettings may be
   * null.
   */
  abstract fun afterProcessTerminated(configuration: OCRunConfiguration<*, out CidrBuildTarget<*>>,
                                      handler: ProcessHandler,
                                      environment: CidrToolEnvironment,
                                      runnerSettings: RunnerSettings?,
                                      context: ConfigurationExtensionContext)

  companion object {
    // When several runners apply, registration order decides, since getInstance takes the first
    // match.
    private val EP_NAME = ExtensionPointName<CidrCoverageComposerRunner>("cidr.coverage.coverageComposerRunner")

    /** The first registered composer runner that applies to the configuration. */
    fun getInstance(configuration: CidrRunConfiguration<*, *>): CidrCoverageComposerRunner? =
      EP_NAME.extensionList.firstOrNull { it.isApplicableFor(configuration) }
  }
}
