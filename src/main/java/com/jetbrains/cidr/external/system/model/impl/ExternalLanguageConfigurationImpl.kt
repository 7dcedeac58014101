/*
 * Holds one language's compiler settings and works out the compiler kind, preferring an explicit
 * kind over resolving the executable.
 */
package com.jetbrains.cidr.external.system.model.impl

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.external.system.model.ExternalLanguageConfiguration
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerResolver
import com.jetbrains.cidr.lang.workspace.compiler.UnknownCompilerKind
import java.io.File

data class ExternalLanguageConfigurationImpl(
  override val languageKind: OCLanguageKind,
  override val compilerKind: OCCompilerKind?,
  override val compilerExecutable: File?,
  override val compilerSwitches: List<String>
) : ExternalLanguageConfiguration {
  /**
   * For example, a known explicit kind is returned as is, while UnknownCompilerKind with an
   * executable is resolved from that executable's host path.
   */
  fun resolveCompiler(project: Project, environment: CidrToolEnvironment): OCCompilerKind = when {
    compilerKind != null && compilerKind != UnknownCompilerKind -> compilerKind
    // With no kind and no executable there is nothing to resolve.
    compilerExecutable == null -> UnknownCompilerKind
    else -> OCCompilerResolver.resolve(project, environment.hostMachine.getPath(compilerExecutable.path), environment)
  }
}
