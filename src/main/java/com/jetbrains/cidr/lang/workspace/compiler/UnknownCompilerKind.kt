package com.jetbrains.cidr.lang.workspace.compiler

import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.io.File

/**
 * The kind of a compiler that was not recognized: it resolves no language, builds no switches and
 * is queried the GCC way.
 */
object UnknownCompilerKind : OCBuiltInCompilerKind() {
  override fun getDisplayName(): String = "Unknown"

  override fun resolveLanguage(switches: List<String>): OCLanguageKind? = null

  override fun getSwitchBuilder(cidrSwitchBuilder: CidrSwitchBuilder): CompilerSpecificSwitchBuilder? = null

  override fun getCompilerInstance(executable: File,
                                   workingDirectory: File,
                                   environment: CidrToolEnvironment,
                                   tempFilesPool: TempFilesPool): OCCompiler =
    GCCCompiler(executable, workingDirectory, environment, tempFilesPool)
}
