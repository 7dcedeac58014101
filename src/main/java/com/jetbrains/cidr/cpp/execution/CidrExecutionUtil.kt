package com.jetbrains.cidr.cpp.execution

import com.intellij.execution.ExecutionTargetManager
import com.jetbrains.cidr.execution.CidrRunConfiguration
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind

object CidrExecutionUtil {
  /**
   * Whether a C-family source of the configuration's target on the active execution target is
   * compiled by one of the compiler kinds; false when the configuration resolves no sources.
   */
  @JvmStatic
  fun compilerUsed(configuration: CidrRunConfiguration<*, *>, vararg compilerKinds: OCCompilerKind): Boolean {
    val target = ExecutionTargetManager.getActiveTarget(configuration.project)
    val resolveConfiguration = configuration.getResolveConfiguration(target) ?: return false
    return CLanguageKind.values().any { resolveConfiguration.getCompilerSettings(it).compilerKind in compilerKinds }
  }
}
