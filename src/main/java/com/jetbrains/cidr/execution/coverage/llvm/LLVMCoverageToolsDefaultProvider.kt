/*
 * Default LLVMCoverageToolsProvider, available for every run configuration, that ignores
 * configuration and environment and passes the tool names llvm-profdata and llvm-cov to
 * findToolOrNull to build its commands.
 */
package com.jetbrains.cidr.execution.coverage.llvm

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunConfiguration
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment

private class LLVMCoverageToolsDefaultProvider : LLVMCoverageToolsProvider {
  override fun isAvailable(configuration: RunConfiguration): Boolean = true

  override fun createProfdataCommand(configuration: RunConfiguration, environment: CidrToolEnvironment): GeneralCommandLine? {
    return findToolOrNull("llvm-profdata")
  }

  override fun createCovCommand(configuration: RunConfiguration, environment: CidrToolEnvironment): GeneralCommandLine? {
    return findToolOrNull("llvm-cov")
  }
}
