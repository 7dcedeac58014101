/*
 * Extension point for tools that build gcov command lines for a run configuration. Callers obtain
 * an implementation through getInstance and then ask it for a tool name or command lines.
 */
package com.jetbrains.cidr.execution.coverage.gcov

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.cidr.execution.coverage.CidrCoverageToolProvider
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment

interface GCovCoverageToolProvider : CidrCoverageToolProvider {
  companion object {
    private val EP_NAME = ExtensionPointName.create<GCovCoverageToolProvider>("cidr.coverage.gcovCoverageToolsProvider")

    fun getInstance(configuration: RunConfiguration): GCovCoverageToolProvider? {
      // Extensions are tried in registration order, and the first whose isAvailable accepts the
      // configuration wins. Returns null when none accepts it.
      return EP_NAME.extensionList.stream().filter { it.isAvailable(configuration) }.findFirst().orElse(null)
    }
  }

  fun getToolName(configuration: RunConfiguration): String

  fun isAvailable(configuration: RunConfiguration): Boolean

  /**
   * Both overloads may return null. The second one also receives an input file and a working
   * directory as strings.
   */
  fun createCommandLine(configuration: RunConfiguration, environment: CidrToolEnvironment): GeneralCommandLine?

  fun createCommandLine(
    inputFile: String,
    workingDirectory: String,
    configuration: RunConfiguration,
    environment: CidrToolEnvironment
  ): GeneralCommandLine?
}
