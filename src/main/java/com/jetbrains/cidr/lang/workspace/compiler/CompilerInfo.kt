package com.jetbrains.cidr.lang.workspace.compiler

import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath

/**
 * What a compiler reports for one set of switches: the switches it was run with, its predefined
 * macros (as "#define" lines), features, header search paths, implicit and precompiled includes,
 * warnings met while collecting, and its exit code.
 */
class CompilerInfo(
  val switches: CidrCompilerSwitches,
  val defines: List<String>,
  val features: Map<String, Any?>,
  val headersSearchPaths: List<HeadersSearchPath>,
  val implicitIncludes: List<String>,
  val precompiledIncludes: List<String>,
  val warnings: List<String>,
  val compilerExitCode: Int,
) {
  companion object {
    /** The info of a compiler that reported nothing. */
    @JvmField
    val EMPTY: CompilerInfo = CompilerInfo(CidrCompilerSwitches.EMPTY, listOf(), mapOf(), listOf(), listOf(), listOf(), listOf(), 0)
  }
}
