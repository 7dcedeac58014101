/*
 * Registers NVCC as a built-in compiler kind. It reuses the GCC compiler's language detection and
 * the Clang switch builder. Compiler instances are NVCCCompiler objects created from the given
 * executable, working directory, environment and temp files pool.
 */
package com.jetbrains.cidr.lang.workspace.compiler

import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.io.File

object NVCCCompilerKind : OCBuiltInCompilerKind() {
  override fun getDisplayName() = "NVCC"
  override fun resolveLanguage(switches: List<String>): OCLanguageKind? = GCCCompiler.resolveLanguage(switches)
  override fun getSwitchBuilder(cidrSwitchBuilder: CidrSwitchBuilder) = ClangSwitchBuilder(cidrSwitchBuilder)
  override fun getCompilerInstance(executable: File,
                                   workingDirectory: File,
                                   environment: CidrToolEnvironment,
                                   tempFilesPool: TempFilesPool): NVCCCompiler =
      NVCCCompiler(executable, workingDirectory, environment, tempFilesPool)
}
