/*
 * Defines an extension-point contract for gcov tooling: each provider says whether it applies to a
 * run configuration, names its tool, and builds command lines, either generic or for one input
 * file in a working directory. getInstance returns the first registered provider whose isAvailable
 * is true, or null when none matches.
 */
package com.jetbrains.cidr.execution.coverage.gcov

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.cidr.execution.coverage.CidrCoverageToolProvider
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment

interface GCovCoverageToolProvider : CidrCoverageToolProvider {
  fun getToolName(configuration: RunConfiguration): String

  fun isAvailable(configuration: RunConfiguration): Boolean
  fun createCommandLine(configuration: RunConfiguration, environment: CidrToolEnvironment): GeneralCommandLine?
  fun createCommandLine(inputFile: String, workingDirectory: String,
                        configuration: RunConfiguration,
                        environment: CidrToolEnvironment): GeneralCommandLine?

  companion object {
    private val EP_NAME = ExtensionPointName<GCovCoverageToolProvider>("cidr.coverage.gcovCoverageToolsProvider")

    // When several providers apply, the order in the extension list decides which one is used.
    fun getInstance(configuration: RunConfiguration): GCovCoverageToolProvider? =
      EP_NAME.extensionList.find { it.isAvailable(configuration) }
  }
}
