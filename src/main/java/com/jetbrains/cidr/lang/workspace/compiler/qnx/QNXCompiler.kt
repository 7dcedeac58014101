/*
 * Runs QNX's GCC-based driver to collect compiler information, and differs from GCCCompiler only
 * by one extra preprocessor switch.
 */
package com.jetbrains.cidr.lang.workspace.compiler.qnx

import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.compiler.CompilerInfo
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompiler
import com.jetbrains.cidr.lang.workspace.compiler.TempFilesPool
import java.io.File

internal class QNXCompiler(
  executable: File,
  workingDirectory: File,
  env: CidrToolEnvironment,
  tempFilesPool: TempFilesPool
) : GCCCompiler(executable, workingDirectory, env, tempFilesPool) {
  override fun collectInfo(languageKind: OCLanguageKind, originalSwitches: CidrCompilerSwitches): CompilerInfo {
    // Forward `-v` to the preprocessor via `-Wp`.
    val switches = CidrSwitchBuilder()
      .addAll(originalSwitches)
      .addSingleRaw("-Wp,-v")
      .build()

    return super.collectInfo(languageKind, switches)
  }
}
