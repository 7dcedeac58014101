/*
 * Extension point for coverage tools that act around a run of a configuration. Each composer
 * registers under "cidr.coverage.coverageComposer" with the id of the coverage runner it serves.
 * Its two suspending methods get the run configuration, tool environment and a UserDataHolder
 * context, one with the command line before execution and one with the termination event
 * afterwards.
 */
package com.jetbrains.cidr.execution.coverage

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.configurations.coverage.CoverageEnabledConfiguration
import com.intellij.execution.process.ProcessEvent
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.UserDataHolder
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment

/**
 * Matched against the id of the configuration's chosen coverage runner.
 */
abstract class CidrCoverageComposer(val coverageRunnerId: String) {

  abstract suspend fun beforeProcessExecution(configuration: RunConfiguration, environment: CidrToolEnvironment,
                                              cmdLine: GeneralCommandLine, context: UserDataHolder)

  abstract suspend fun afterProcessTerminated(configuration: RunConfiguration, environment: CidrToolEnvironment,
                                              event: ProcessEvent, context: UserDataHolder)

  companion object {
    private val EP_NAME = ExtensionPointName<CidrCoverageComposer>("cidr.coverage.coverageComposer")

    // Returns null when the configuration has no coverage runner; if several composers share an
    // id, the first registered one is used.
    fun getApplicableComposer(configuration: RunConfiguration): CidrCoverageComposer? {
      val coverageRunner = CoverageEnabledConfiguration.getOrCreate(configuration as RunConfigurationBase<*>).coverageRunner
      val runnerId = coverageRunner?.id ?: return null
      return EP_NAME.extensionList.firstOrNull { it.coverageRunnerId == runnerId }
    }

    fun getAllComposers(): List<CidrCoverageComposer> = EP_NAME.extensionList
  }
}
