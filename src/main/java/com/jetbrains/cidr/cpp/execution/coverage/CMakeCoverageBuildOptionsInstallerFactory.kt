/*
 * Picks coverage flags for a CMake application run configuration based on its compiler: GCC gets
 * --coverage, Clang or clang-cl get the instrumented-profile flags, and other compilers get no
 * installer. Both installers use the same localized profile-name suffix.
 */
package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.execution.configurations.RunConfigurationBase
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.cpp.execution.CidrExecutionUtil
import com.jetbrains.cidr.execution.coverage.CidrCoverageBundle
import com.jetbrains.cidr.lang.workspace.compiler.ClangClCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.ClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompilerKind

class CMakeCoverageBuildOptionsInstallerFactory {

  fun getInstaller(configuration: RunConfigurationBase<*>?): CMakeBuildOptionsInstaller? {
    if (configuration !is CMakeAppRunConfiguration) return null
    // GCC is checked first, so a configuration reported as using both GCC and Clang gets the GCC
    // flag.
    if (CidrExecutionUtil.compilerUsed(configuration, GCCCompilerKind)) {
      val suffix = CidrCoverageBundle.message("coverage.profile.name.suffix")
      return CMakeBuildOptionsInstaller(suffix, arrayOf("--coverage"))
    }
    if (CidrExecutionUtil.compilerUsed(configuration, ClangCompilerKind, ClangClCompilerKind)) {
      val suffix = CidrCoverageBundle.message("coverage.profile.name.suffix")
      return CMakeBuildOptionsInstaller(suffix, arrayOf("-fprofile-instr-generate", "-fcoverage-mapping"))
    }
    // Reached for compilers matching neither check.
    return null
  }
}
