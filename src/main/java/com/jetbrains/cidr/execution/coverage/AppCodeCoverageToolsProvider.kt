/*
 * Supplies llvm-profdata and llvm-cov command lines for AppCode configurations. Both are built
 * from the bin directory of the default toolchain inside the Xcode application contents.
 */
package com.jetbrains.cidr.execution.coverage

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunConfiguration
import com.jetbrains.cidr.execution.AppCodeRunConfiguration
import com.jetbrains.cidr.execution.coverage.llvm.LLVMCoverageToolsProvider
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.xcode.Xcode

//Non-overridable coverage processor used for invoking llvm-cov and llvm-profdata tools
class AppCodeCoverageToolsProvider : LLVMCoverageToolsProvider {
  /**
   * Evaluated once when the provider is created, so both commands reuse the same path string for
   * the provider's lifetime.
   */
  private val toolchain = Xcode.getApplicationContentsSubFilePath("Developer/Toolchains/XcodeDefault.xctoolchain/usr/bin")

  override fun isAvailable(configuration: RunConfiguration): Boolean {
    return configuration is AppCodeRunConfiguration
  }

  override fun createProfdataCommand(configuration: RunConfiguration, environment: CidrToolEnvironment): GeneralCommandLine {
    // The configuration and environment are not consulted; each command is just the bare tool
    // path, with no arguments added here.
    return GeneralCommandLine("$toolchain/llvm-profdata")
  }

  override fun createCovCommand(configuration: RunConfiguration, environment: CidrToolEnvironment): GeneralCommandLine {
    return GeneralCommandLine("$toolchain/llvm-cov")
  }
}
