/*
 * Connects CMake application run configurations to every registered coverage composer, and runs
 * each composer's hook in turn at each stage of a run. Before the process starts, each composer
 * may adjust the command line. After the process ends, the coverage tool's version is checked
 * first, and then each composer post-processes the results. Checking for coverage data and
 * deleting it both go through a data file provider looked up by each composer's runner id, so a
 * composer without a provider is skipped. A version mismatch only shows an error balloon in the
 * project and does not stop the composers that follow.
 */
package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ProcessEvent
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.ui.MessageType
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.cpp.execution.CidrExecutionUtil
import com.jetbrains.cidr.execution.CidrBuildTarget
import com.jetbrains.cidr.execution.CidrRunConfiguration
import com.jetbrains.cidr.execution.ConfigurationExtensionContext
import com.jetbrains.cidr.execution.coverage.CidrCoverageComposer
import com.jetbrains.cidr.execution.coverage.CidrCoverageDataFileProvider
import com.jetbrains.cidr.execution.coverage.CidrCoverageUtil
import com.jetbrains.cidr.execution.coverage.CidrDefaultCoverageComposerRunner
import com.jetbrains.cidr.execution.coverage.gcov.GCovCoverageToolProvider
import com.jetbrains.cidr.execution.coverage.llvm.LLVMCoverageToolsProvider
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.compiler.ClangClCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.ClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompilerKind
import com.jetbrains.cidr.lang.workspace.OCRunConfiguration

class CMakeCoverageComposerRunner : CidrDefaultCoverageComposerRunner() {
  override fun isApplicableFor(configuration: CidrRunConfiguration<*, *>): Boolean {
    return configuration is CMakeAppRunConfiguration
  }

  override suspend fun onBeforeProcessExecution(configuration: CidrRunConfiguration<*, out CidrBuildTarget<*>>,
                                        environment: CidrToolEnvironment,
                                        cmdLine: GeneralCommandLine,
                                        context: ConfigurationExtensionContext) {
    CidrCoverageComposer.getAllComposers().forEach { it.beforeProcessExecution(configuration, environment, cmdLine, context) }
  }

  override suspend fun onProcessTerminated(configuration: OCRunConfiguration<*, out CidrBuildTarget<*>>,
                                           environment: CidrToolEnvironment,
                                           event: ProcessEvent,
                                           context: ConfigurationExtensionContext) {
    // The version check runs before any composer handles termination. It can only show a balloon,
    // so every composer still runs afterwards, whatever the check finds.
    matchVersions(configuration, environment)
    CidrCoverageComposer.getAllComposers().forEach { it.afterProcessTerminated(configuration, environment, event, context) }
  }

  override fun isCoverageDataExist(configuration: CidrRunConfiguration<*, out CidrBuildTarget<*>>, environment: CidrToolEnvironment): Boolean {
    // Returns true as soon as one composer's provider reports existing data. A composer with no
    // provider counts as false, so with no providers at all the result is false.
    return CidrCoverageComposer.getAllComposers()
      .any { CidrCoverageDataFileProvider.getInstance(configuration, it.coverageRunnerId)?.isCoverageDataExist(configuration, environment) ?: false }
  }

  override fun deleteCoverageData(configuration: CidrRunConfiguration<*, out CidrBuildTarget<*>>,
                                  environment: CidrToolEnvironment,
                                  indicator: ProgressIndicator) {
    // Each composer with a provider deletes its own data. Composers whose getInstance returns null
    // are skipped silently.
    CidrCoverageComposer.getAllComposers()
      .forEach { CidrCoverageDataFileProvider.getInstance(configuration, it.coverageRunnerId)?.deleteCoverageData(configuration, environment) }
  }

  /**
   * Builds the matching tool's command line and hands it to CMakeCoverageToolVersionMatcher. A
   * non-null result is used as the error balloon text. A missing provider or command line returns
   * early, with no balloon.
   */
  private fun matchVersions(configuration: CidrRunConfiguration<*, out CidrBuildTarget<*>>, environment: CidrToolEnvironment) {
    val versionMatcher = CMakeCoverageToolVersionMatcher()
    // GCC is tested first, so a configuration that matches GCC never reaches the Clang branch.
    // Compilers that match neither branch skip the check.
    val versionMatcherResult = when {
      CidrExecutionUtil.compilerUsed(configuration, GCCCompilerKind) -> {
        val gCovToolProvider = GCovCoverageToolProvider.getInstance(configuration) ?: return
        val commandLine = gCovToolProvider.createCommandLine(configuration, environment) ?: return

        versionMatcher.match(gCovToolProvider.getToolName(configuration), commandLine, configuration, environment)
      }
      CidrExecutionUtil.compilerUsed(configuration, ClangCompilerKind, ClangClCompilerKind) -> {
        val llvmCoverageToolsProvider = LLVMCoverageToolsProvider.getInstance(configuration) ?: return
        val covCommandLine = llvmCoverageToolsProvider.createCovCommand(configuration, environment)
        // llvm-cov is matched first. llvm-profdata is matched only when the llvm-cov result is
        // null, either because there is no cov command or because matching returned null. So at
        // most one LLVM message is shown.
        val covMatchResult = covCommandLine?.let { versionMatcher.match("llvm-cov", it, configuration, environment) }
        val profCommandLine = llvmCoverageToolsProvider.createProfdataCommand(configuration, environment)

        covMatchResult ?: profCommandLine?.let {
          versionMatcher.match("llvm-profdata", it, configuration, environment)
        }
      }
      else -> {
        null
      }
    }

    versionMatcherResult?.let { CidrCoverageUtil.showBalloon(it, MessageType.ERROR, project = configuration.project) }
  }
}
