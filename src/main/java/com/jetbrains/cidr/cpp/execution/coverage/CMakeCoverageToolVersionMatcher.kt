/*
 * Compares the version a coverage tool reports with the version of the C++ compiler resolved for a
 * run configuration, and yields a localized warning when the two differ. The tool version comes
 * from running the tool with --version on the environment's host machine. The compiler version
 * comes from the compiler settings supplied by CMakeCoverageUtil and is read only for clang or GCC
 * kinds. Both texts are parsed with the shared VERSION_PATTERN, so the two versions are compared
 * in the same form. A version that cannot be found on either side is logged and treated as no
 * mismatch.
 */
package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.util.Version
import com.intellij.util.VersionUtil
import com.jetbrains.cidr.execution.coverage.CidrCoverageBundle
import com.jetbrains.cidr.execution.coverage.cidrCoverageLog
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.compiler.ClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompiler
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.TempFilesPool
import kotlin.text.Regex
import kotlin.text.RegexOption
import org.jetbrains.annotations.NonNls

class CMakeCoverageToolVersionMatcher {
  /**
   * Returns null both when the versions agree and when either one is unknown; for example, tool
   * 14.0.0 against compiler 13.1.0 yields the mismatch message carrying those two strings.
   */
  fun match(toolName: @NonNls String, toolCommandLine: GeneralCommandLine, configuration: RunConfiguration, environment: CidrToolEnvironment): String? {
    val toolVersion = getToolVersion(toolCommandLine, environment)
    if (toolVersion == null) {
      cidrCoverageLog.info("Cannot match tool/compiler versions: tool version is null")
    }
    val compilerVersion = getCompilerVersion(configuration, environment)
    if (compilerVersion == null) {
      cidrCoverageLog.info("Cannot match tool/compiler versions: compiler version is null")
    }

    if (toolVersion != null && compilerVersion != null && toolVersion != compilerVersion) {
      return CidrCoverageBundle.message("coverage.tool.version.mismatch", toolName, toolVersion.toString(), compilerVersion.toString())
    }
    return null
  }

  fun getToolVersion(tool: GeneralCommandLine, environment: CidrToolEnvironment): Version? {
    // The --version flag is added to the passed command line object itself, so the caller's
    // instance carries it afterwards.
    val output = environment.hostMachine.runProcess(tool.withParameters("--version"), null, 500)
    return VersionUtil.parseVersion(output.stdout, *arrayOf(VERSION_PATTERN.toPattern()))
  }

  fun getCompilerVersion(configuration: RunConfiguration, environment: CidrToolEnvironment): Version? {
    val compilerSettings = CMakeCoverageUtil.getCompilerSettings(configuration)
    if (compilerSettings != null) {
      val compilerKind = compilerSettings.compilerKind
      val compilerExecutable = compilerSettings.compilerExecutable
      val compilerWorkingDirectory = compilerSettings.compilerWorkingDir
      // Only clang and GCC kinds are queried, through GCCCompiler, and both the executable and its
      // working directory must be known; whenever settings exist but no version is returned, the
      // message below is logged.
      if ((compilerKind == ClangCompilerKind || compilerKind == GCCCompilerKind) && compilerExecutable != null && compilerWorkingDirectory != null) {
        val compiler = GCCCompiler(compilerExecutable, compilerWorkingDirectory, environment, TempFilesPool.INSTANCE)
        val s = compiler.readVersion(VERSION_PATTERN.toPattern())
        if (s != null) return VersionUtil.parseVersion(s, *arrayOf(VERSION_PATTERN.toPattern()))
      }
      cidrCoverageLog.info("Cannot get compiler version: compilerExecutable/compilerWorkingDirectory is not found or it's not clang/gcc")
    }
    return null
  }

  companion object {
    /**
     * Captures the first dotted number with two or three parts on any line, e.g. "version 11.4.0
     * (build)" gives 11.4.0 and "tool 15.0" gives 15.0; MULTILINE lets ^ match at each line start.
     */
    @JvmField
    val VERSION_PATTERN: Regex = Regex("^.*?([\\d]+\\.[\\d]+\\.?[\\d]*).*", RegexOption.MULTILINE)
  }
}
