// Stand-in for the C/C++ language engine's OCCompilerResolver: probes a compiler executable for its kind; without the engine nothing is recognized.
package com.jetbrains.cidr.lang.workspace.compiler

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.nio.file.Path

object OCCompilerResolver {
  @JvmStatic
  fun resolve(project: Project, compilerExecutable: Path, environment: CidrToolEnvironment): OCCompilerKind = UnknownCompilerKind
}
