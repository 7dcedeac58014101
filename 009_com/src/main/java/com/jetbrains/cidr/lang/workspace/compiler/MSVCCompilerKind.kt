/*
 * Registers MSVC as a built-in compiler kind. MSVCCompiler supplies both language detection from
 * switches and compiler instances. Switches are written by an MSVCSwitchBuilder that wraps the
 * caller's CidrSwitchBuilder, so what it adds accumulates there.
 */
package com.jetbrains.cidr.lang.workspace.compiler

import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.io.File

object MSVCCompilerKind: OCBuiltInCompilerKind() {
  override fun getDisplayName() = "MSVC"
  override fun resolveLanguage(switches: List<String>): OCLanguageKind? = MSVCCompiler.resolveLanguage(switches)
  override fun getSwitchBuilder(cidrSwitchBuilder: CidrSwitchBuilder) = MSVCSwitchBuilder(cidrSwitchBuilder)
  override fun getCompilerInstance(executable: File,
                                   workingDirectory: File,
                                   environment: CidrToolEnvironment,
                                   tempFilesPool: TempFilesPool): MSVCCompiler =
      MSVCCompiler(executable, workingDirectory, environment, tempFilesPool)
}
