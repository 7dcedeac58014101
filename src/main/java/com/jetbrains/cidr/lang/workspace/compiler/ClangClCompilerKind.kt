/*
 * Every operation except the display name delegates to the MSVC classes.
 */
package com.jetbrains.cidr.lang.workspace.compiler

import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.io.File

/**
 * clang-cl: Clang with the MSVC command line, so switches are read and built the MSVC way.
 */
object ClangClCompilerKind : OCBuiltInCompilerKind() {
  override fun getDisplayName(): String = "clang-cl"

  /**
   * Reads the language from the switches by the MSVC compiler's rules.
   */
  override fun resolveLanguage(switches: List<String>): OCLanguageKind? = MSVCCompiler.resolveLanguage(switches)

  override fun getSwitchBuilder(cidrSwitchBuilder: CidrSwitchBuilder): MSVCSwitchBuilder = MSVCSwitchBuilder(cidrSwitchBuilder)

  /**
   * Each call builds a new MSVCCompiler bound to the given executable, working directory,
   * environment and temp file pool.
   */
  override fun getCompilerInstance(executable: File,
                                   workingDirectory: File,
                                   environment: CidrToolEnvironment,
                                   tempFilesPool: TempFilesPool): MSVCCompiler =
    MSVCCompiler(executable, workingDirectory, environment, tempFilesPool)
}
