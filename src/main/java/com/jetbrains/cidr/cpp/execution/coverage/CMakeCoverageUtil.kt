/*
 * Shared helpers for the CMake coverage code: binary names of the coverage tools, name patterns
 * for their data files, lookup of a run configuration's C++ compiler settings, and a check of
 * whether a configuration can run with coverage at all.
 */
package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.execution.ExecutionTargetManager
import com.intellij.execution.configurations.RunConfiguration
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.cpp.execution.CidrExecutionUtil
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.workspace.OCCompilerSettings
import com.jetbrains.cidr.lang.workspace.compiler.ClangClCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.ClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompilerKind
import java.util.regex.Pattern
import org.jetbrains.annotations.NonNls

class CMakeCoverageUtil {
  companion object {
    @NonNls
    const val XCRUN_BINARY_NAME: String = "xcrun"

    @NonNls
    const val LLVM_PROFDATA_BINARY_NAME: String = "llvm-profdata"

    @NonNls
    const val LLVM_COV_BINARY_NAME: String = "llvm-cov"

    @NonNls
    const val GCOV_BINARY_NAME: String = "gcov"
    /**
     * Matches file names ending in .profraw or .profdata, e.g. default.profraw or merged.profdata.
     */
    val LLVM_PROFILE_FILE_PATTERN: Pattern = Pattern.compile(".*\\.(profraw|profdata)")
    /**
     * Matches names ending in .gcov or .gcda; CMakeGCovCoverageDataFileProvider uses it both to
     * detect and to delete coverage data.
     */
    val GCOV_FILE_PATTERN: Pattern = Pattern.compile(".*\\.(gcov|gcda)")

    /**
     * Resolves the configuration for the currently active execution target and returns its C++
     * compiler settings; the result is null for non-CMake configurations or when nothing resolves.
     */
    fun getCompilerSettings(configuration: RunConfiguration): OCCompilerSettings? {
      if (configuration !is CMakeAppRunConfiguration) return null
      val instance = ExecutionTargetManager.getInstance(configuration.getProject())
      val activeTarget = instance.getActiveTarget()
      val resolveConfiguration = configuration.getResolveConfiguration(activeTarget)
      return resolveConfiguration?.getCompilerSettings(CLanguageKind.CPP)
    }

    /**
     * True only for CMake application configurations built with GCC, clang or clang-cl.
     */
    fun isCoverageApplicableTo(configuration: RunConfiguration?): Boolean {
      return configuration is CMakeAppRunConfiguration && CidrExecutionUtil.compilerUsed(configuration, GCCCompilerKind, ClangCompilerKind, ClangClCompilerKind)
    }
  }
}
