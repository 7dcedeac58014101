/*
 * Maps a compiler executable path to a compiler kind by its bare file name. The path is normalized
 * to forward slashes, and its last segment is stripped of its extension, lowercased and looked up
 * in a fixed table. Every entry in that table yields IarCompilerKind.INSTANCE, and a name not in
 * the table gives null.
 */
package com.jetbrains.cidr.cpp.embedded

import com.intellij.openapi.util.io.FileUtil
import com.jetbrains.cidr.cpp.embedded.iar.IarCompilerKind
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerResolver
import java.nio.file.Path

class EmbeddedCompilerResolver : OCCompilerResolver {
  override fun resolveOrNull(compilerExecutable: Path, environment: CidrToolEnvironment): OCCompilerKind? {
    val fileName = FileUtil.toSystemIndependentName(compilerExecutable.toString())
    // Example: C:\tools\ICCARM.exe becomes C:/tools/ICCARM.exe, then ICCARM, which matches as
    // iccarm once lowercased.
    val baseName = fileName.split('/').last().let(FileUtil::getNameWithoutExtension)
    return byFileName[baseName.lowercase()]
  }

  private companion object {
    /**
     * Keys must stay lowercase, because the lookup lowercases the name first.
     */
    val byFileName: Map<String, OCCompilerKind> = mapOf(
      "iccarm" to IarCompilerKind.INSTANCE,
      "iccavr" to IarCompilerKind.INSTANCE,
      "iccavr_tiny" to IarCompilerKind.INSTANCE,
      "icc8051" to IarCompilerKind.INSTANCE,
      "iccrx" to IarCompilerKind.INSTANCE,
      "iccrh850" to IarCompilerKind.INSTANCE,
      "iccrl78" to IarCompilerKind.INSTANCE,
      "iccriscv" to IarCompilerKind.INSTANCE,
      "icc430" to IarCompilerKind.INSTANCE,
      "icc850" to IarCompilerKind.INSTANCE,
      "iccstm8" to IarCompilerKind.INSTANCE,
    )
  }
}
