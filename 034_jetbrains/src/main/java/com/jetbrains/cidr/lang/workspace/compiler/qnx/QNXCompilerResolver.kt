/*
 * Picks the QNX compiler kind from the executable's file name alone, without running the
 * executable.
 */
package com.jetbrains.cidr.lang.workspace.compiler.qnx

import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.resolver.OCCompilerResolver
import java.nio.file.Path
import kotlin.io.path.nameWithoutExtension

internal class QNXCompilerResolver: OCCompilerResolver {
  @RequiresBackgroundThread(generateAssertion = false)
  override fun resolveOrNull(project: Project, compilerExecutable: Path, environment: CidrToolEnvironment): OCCompilerKind? {
    val filename = compilerExecutable.nameWithoutExtension
    // The extension is dropped and case is ignored, so qcc.exe, QCC and q++ all match. Any other
    // name returns null, meaning the executable is not recognised as QNX.
    if(filename.equals("qcc", ignoreCase = true) || filename.equals("q++", ignoreCase = true)) {
      return QNXCompilerKind
    }
    return null
  }
}
