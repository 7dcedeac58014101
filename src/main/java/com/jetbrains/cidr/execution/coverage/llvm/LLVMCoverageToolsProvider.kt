/*
 * Picks the LLVM coverage tool provider for a run configuration from the providers registered
 * under one extension point. The first registered provider whose isAvailable returns true is
 * chosen, and it builds the profdata and cov command lines for that configuration and toolchain
 * environment.
 */
package com.jetbrains.cidr.execution.coverage.llvm

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.cidr.execution.coverage.CidrCoverageToolProvider
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment

/**
 * Supplies the llvm-profdata and llvm-cov command lines for the configurations it applies to.
 */
interface LLVMCoverageToolsProvider : CidrCoverageToolProvider {
  /**
   * getInstance asks providers in registration order and stops at the first true, so later
   * providers are never asked.
   */
  fun isAvailable(configuration: RunConfiguration): Boolean

  fun createProfdataCommand(configuration: RunConfiguration, environment: CidrToolEnvironment): GeneralCommandLine?

  fun createCovCommand(configuration: RunConfiguration, environment: CidrToolEnvironment): GeneralCommandLine?

  companion object {
    // The order of this list decides the winner when several providers accept the same
    // configuration; when none does, getInstance returns null.
    private val EP_NAME = ExtensionPointName<LLVMCoverageToolsProvider>("cidr.coverage.llvmCoverageToolsProvider")

    /**
     * The first registered provider available for the configuration.
     */
    fun getInstance(configuration: RunConfiguration): LLVMCoverageToolsProvider? =
      EP_NAME.extensionList.firstOrNull { it.isAvailable(configuration) }
  }
}
