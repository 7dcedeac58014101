/*
 * Registers Clang as a built-in compiler kind that reuses GCC handling. Language detection from
 * switches and the compiler instance both come from GCCCompiler, while switch building uses a
 * Clang-specific builder that wraps the given CidrSwitchBuilder.
 */
package com.jetbrains.cidr.lang.workspace.compiler

import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment

import java.io.File

/**
 * Clang compiler.
 */
object ClangCompilerKind : OCBuiltInCompilerKind() {
  override fun getDisplayName() = "Clang"

  override fun resolveLanguage(switches: List<String>): OCLanguageKind? = GCCCompiler.resolveLanguage(switches)

  override fun getSwitchBuilder(cidrSwitchBuilder: CidrSwitchBuilder): ClangSwitchBuilder = ClangSwitchBuilder(cidrSwitchBuilder)

  override fun getCompilerInstance(executable: File, workingDirectory: File, environment: CidrToolEnvironment,
                                   tempFilesPool: TempFilesPool): GCCCompiler = GCCCompiler(executable, workingDirectory, environment, tempFilesPool)
}
