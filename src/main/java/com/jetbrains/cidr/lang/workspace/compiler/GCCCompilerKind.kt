/*
 * Registers GCC as a built-in compiler kind, handing language detection to
 * GCCCompiler.resolveLanguage. It wraps the caller's CidrSwitchBuilder in a GCCSwitchBuilder, and
 * each getCompilerInstance call makes a new GCCCompiler.
 */
package com.jetbrains.cidr.lang.workspace.compiler

import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.io.File

object GCCCompilerKind : OCBuiltInCompilerKind() {

  override fun getDisplayName(): String = "GCC"

  override fun resolveLanguage(switches: List<String>): OCLanguageKind? = GCCCompiler.resolveLanguage(switches)

  /**
   * The narrowed return type gives callers a GCCSwitchBuilder without a cast.
   */
  override fun getSwitchBuilder(cidrSwitchBuilder: CidrSwitchBuilder): GCCSwitchBuilder = GCCSwitchBuilder(cidrSwitchBuilder)

  override fun getCompilerInstance(executable: File,
                                   workingDirectory: File,
                                   environment: CidrToolEnvironment,
                                   tempFilesPool: TempFilesPool): GCCCompiler =
    GCCCompiler(executable, workingDirectory, environment, tempFilesPool)
}
