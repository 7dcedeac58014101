package com.jetbrains.cidr.cpp.sanitizers

import com.intellij.execution.ExecutionTargetManager
import com.jetbrains.cidr.execution.CidrRunConfiguration
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.compiler.ClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind

object SanitizersUtil {
  /** Whether a C-family source of the configuration's target on the active execution target is compiled with -fsanitize=. */
  @JvmStatic
  fun compiledWithSanitizeSwitch(configuration: CidrRunConfiguration<*, *>): Boolean {
    val target = ExecutionTargetManager.getActiveTarget(configuration.project)
    val resolveConfiguration = configuration.getResolveConfiguration(target) ?: return false
    return CLanguageKind.values().any { kind ->
      resolveConfiguration.getCompilerSettings(kind).compilerSwitches
        ?.getList(CidrCompilerSwitches.Format.RAW)?.any { it.startsWith("-fsanitize=") } == true
    }
  }

  /** Whether the reports of the compiler's sanitizer runtime can be read into the tree: those of GCC and Clang can. */
  @JvmStatic
  fun compilerSupported(resolveConfiguration: OCResolveConfiguration, languageKind: OCLanguageKind, compilerKind: OCCompilerKind): Boolean =
    compilerKind == GCCCompilerKind || compilerKind == ClangCompilerKind
}
