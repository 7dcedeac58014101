/*
 * Supplies llvm-profdata and llvm-cov command lines for CMake application configurations. Each
 * call builds a new CoverageToolFinder, so nothing is cached between calls. The finder gets the
 * tool name, the compiler version as the preferred version, and the user path from
 * CLionCoverageSettings, which wins over any search. It also gets the compiler executable's folder
 * as the toolset directory. A null result means no tool could be located.
 */
package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.util.Version
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.execution.coverage.llvm.LLVMCoverageToolsProvider
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment

class CMakeLLVMCoverageToolsProvider : LLVMCoverageToolsProvider {
  override fun isAvailable(configuration: RunConfiguration): Boolean {
    return configuration is CMakeAppRunConfiguration
  }

  override fun createProfdataCommand(configuration: RunConfiguration, environment: CidrToolEnvironment): GeneralCommandLine? {
    val finder = CoverageToolFinder("llvm-profdata",
                                    getCompilerVersion(configuration, environment),
                                    CLionCoverageSettings.instance.llvmProfdataExecutablePath,
                                    getCompilerDirectory(configuration),
                                    environment)
    return finder.commandLine
  }

  override fun createCovCommand(configuration: RunConfiguration, environment: CidrToolEnvironment): GeneralCommandLine? {
    val finder = CoverageToolFinder("llvm-cov",
                                     getCompilerVersion(configuration, environment),
                                     CLionCoverageSettings.instance.llvmCovExecutablePath,
                                     getCompilerDirectory(configuration),
                                     environment)
    return finder.commandLine
  }

  private fun getCompilerVersion(configuration: RunConfiguration, environment: CidrToolEnvironment): Version? {
    // A new matcher is created on each call. A null version makes the finder search only the
    // unversioned tool name.
    return CMakeCoverageToolVersionMatcher().getCompilerVersion(configuration, environment)
  }

  private fun getCompilerDirectory(configuration: RunConfiguration): String? {
    // This is the folder holding the compiler executable. It is null when there are no compiler
    // settings or no executable, and then the toolset directory search is skipped.
    return CMakeCoverageUtil.getCompilerSettings(configuration)?.compilerExecutable?.parent
  }
}
