package com.jetbrains.cidr.lang.workspace.compiler

import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.io.File

/**
 * Apple's build of Clang (Xcode). It takes Clang's switches and runs as Clang does; only the kind tells it apart.
 */
object AppleClangCompilerKind : OCBuiltInCompilerKind() {
  override fun getDisplayName() = "Apple Clang"

  override fun resolveLanguage(switches: List<String>): OCLanguageKind? = ClangCompilerKind.resolveLanguage(switches)

  override fun getSwitchBuilder(cidrSwitchBuilder: CidrSwitchBuilder): ClangSwitchBuilder = ClangCompilerKind.getSwitchBuilder(cidrSwitchBuilder)

  override fun getCompilerInstance(executable: File, workingDirectory: File, environment: CidrToolEnvironment,
                                   tempFilesPool: TempFilesPool): GCCCompiler =
    ClangCompilerKind.getCompilerInstance(executable, workingDirectory, environment, tempFilesPool)
}
