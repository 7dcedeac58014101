/*
 * Supplies the gcov-style coverage tool for CMake application configurations: gcov when GCC builds
 * the configuration, and llvm-cov otherwise. Each command line comes from a CoverageToolFinder,
 * which receives the tool name, the compiler version from CMakeCoverageToolVersionMatcher, the
 * user-set path from CLionCoverageSettings and the compiler's directory. The per-file variant then
 * sets the working directory and appends the input file and flags. For clang-family compilers it
 * first inserts the gcov subcommand.
 */
package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunConfiguration
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.cpp.execution.CidrExecutionUtil
import com.jetbrains.cidr.cpp.execution.coverage.CMakeCoverageUtil.Companion.GCOV_BINARY_NAME
import com.jetbrains.cidr.cpp.execution.coverage.CMakeCoverageUtil.Companion.LLVM_COV_BINARY_NAME
import com.jetbrains.cidr.execution.coverage.gcov.GCovCoverageToolProvider
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.compiler.ClangClCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.ClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompilerKind
import org.jetbrains.annotations.NonNls

open class CMakeGCovCoverageToolProvider : GCovCoverageToolProvider {
  override fun isAvailable(configuration: RunConfiguration): Boolean {
    return configuration is CMakeAppRunConfiguration
  }

  override fun getToolName(configuration: RunConfiguration): @NonNls String {
    // Any compiler other than GCC, including clang and clang-cl, selects llvm-cov; the cast
    // requires a CMakeAppRunConfiguration and throws ClassCastException for any other
    // configuration.
    if (CidrExecutionUtil.compilerUsed(configuration as CMakeAppRunConfiguration, GCCCompilerKind)) {
      return GCOV_BINARY_NAME
    }
    return LLVM_COV_BINARY_NAME
  }

  override fun createCommandLine(configuration: RunConfiguration, environment: CidrToolEnvironment): GeneralCommandLine? {
    return createToolFinder(configuration, environment).commandLine
  }

  override fun createCommandLine(inputFile: @NonNls String,
                                 workingDirectory: @NonNls String,
                                 configuration: RunConfiguration,
                                 environment: CidrToolEnvironment): GeneralCommandLine? {
    // A null command line from the finder ends the method with null before any working directory
    // or arguments are set.
    val commandLine = createToolFinder(configuration, environment).commandLine ?: return null

    commandLine.setWorkDirectory(workingDirectory)

    // llvm-cov is run in its gcov-compatible mode
    if (CidrExecutionUtil.compilerUsed(configuration as CMakeAppRunConfiguration, ClangCompilerKind, ClangClCompilerKind)) {
      commandLine.addParameter(GCOV_BINARY_NAME)
    }
    // The subcommand must come before the input file; for example, with clang this gives llvm-cov
    // gcov main.gcda -a --long-file-names, while with GCC it gives gcov main.gcda -a
    // --long-file-names.
    commandLine.withParameters(inputFile, "-a", "--long-file-names")
    return commandLine
  }

  private fun createToolFinder(configuration: RunConfiguration, environment: CidrToolEnvironment): CoverageToolFinder {
    val instance: CLionCoverageSettings = CLionCoverageSettings.instance
    // The user path is chosen with the same GCC test that getToolName uses, so the path setting
    // always matches the tool name passed to the finder.
    val userPath: String? = if (CidrExecutionUtil.compilerUsed(configuration as CMakeAppRunConfiguration, GCCCompilerKind)) {
         instance.gcovExecutablePath
       } else {
         instance.llvmCovExecutablePath
       }

    val toolName = getToolName(configuration)
    val compilerVersion = CMakeCoverageToolVersionMatcher().getCompilerVersion(configuration, environment)
    val compilerSettings = CMakeCoverageUtil.getCompilerSettings(configuration)
    // Directory containing the compiler executable, or null when compiler settings or the
    // executable are unknown.
    val compilerDirectory = compilerSettings?.compilerExecutable?.parent
    return CoverageToolFinder(toolName, compilerVersion, userPath, compilerDirectory, environment)
  }

  override fun findToolOrNull(toolName: @NonNls String): GeneralCommandLine? {
    return super.findToolOrNull(toolName)
  }
}
