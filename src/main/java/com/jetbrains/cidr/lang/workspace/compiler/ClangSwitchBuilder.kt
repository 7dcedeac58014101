/*
 * Each with method appends raw switches to the shared CidrSwitchBuilder and returns this builder,
 * so calls chain and the switches come out in call order.
 */
package com.jetbrains.cidr.lang.workspace.compiler

import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.OCLanguageStandard
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder

/**
 * Writes switches in the clang driver's (GCC-compatible) syntax.
 */
class ClangSwitchBuilder(cidrSwitchBuilder: CidrSwitchBuilder) : CompilerSpecificSwitchBuilder(cidrSwitchBuilder) {
  /**
   * Starts from an empty CidrSwitchBuilder.
   */
  constructor() : this(CidrSwitchBuilder())

  /** The file the compiler writes its output (object, analysis) to. */
  fun withOutputFile(file: String): ClangSwitchBuilder = add("-o", file)

  /**
   * Each string becomes a separate argument, so add("-o", "a.o") yields two arguments rather than
   * "-o a.o".
   */
  private fun add(vararg switches: String): ClangSwitchBuilder = also { switches.forEach { cidrSwitchBuilder.addSingleRaw(it) } }

  /**
   * Language kinds other than these four add nothing and return the builder unchanged.
   */
  override fun withLanguageKind(kind: OCLanguageKind): ClangSwitchBuilder = when (kind) {
    CLanguageKind.C -> add("-x", "c")
    CLanguageKind.CPP -> add("-x", "c++")
    CLanguageKind.OBJ_C -> add("-x", "objective-c")
    CLanguageKind.OBJ_CPP -> add("-x", "objective-c++")
    else -> this
  }

  override fun withLanguageStandard(standard: OCLanguageStandard): ClangSwitchBuilder = add("-std=" + when (standard) {
    OCLanguageStandard.C89 -> "c89"
    OCLanguageStandard.C99 -> "c99"
    OCLanguageStandard.C11 -> "c11"
    OCLanguageStandard.C17 -> "c17"
    // C23 and CPP23 are written with the draft spellings "c2x" and "c++2b".
    OCLanguageStandard.C23 -> "c2x"
    OCLanguageStandard.CPP98 -> "c++98"
    OCLanguageStandard.CPP11 -> "c++11"
    OCLanguageStandard.CPP14 -> "c++14"
    OCLanguageStandard.CPP17 -> "c++17"
    OCLanguageStandard.CPP20 -> "c++20"
    OCLanguageStandard.CPP23 -> "c++2b"
  })

  /**
   * The level is joined to the flag, so level 2 gives "-g2".
   */
  override fun withDebugInfo(level: Int): ClangSwitchBuilder = add("-g$level")
  override fun withDisableOptimization(): ClangSwitchBuilder = add("-O0")
  override fun withOptimizationLevel(level: Int): ClangSwitchBuilder = add("-O$level")
  override fun withSyntaxOnly(): ClangSwitchBuilder = add("-fsyntax-only")
  /**
   * "-c" stops after compiling, so the object goes to the named file without linking.
   */
  override fun withObjectFile(file: String): ClangSwitchBuilder = add("-c", "-o", file)
  override fun withExecutable(file: String): ClangSwitchBuilder = add("-o", file)
  override fun withResponseFile(file: String): ClangSwitchBuilder = add("@$file")
  /**
   * "-I" takes the path in the same argument, while "-isystem", "-iquote" and "-iframework" take
   * it as the next one.
   */
  override fun withIncludePath(path: String): ClangSwitchBuilder = add("-I$path")
  override fun withSystemIncludePath(path: String): ClangSwitchBuilder = add("-isystem", path)
  override fun withQuoteIncludePath(path: String): ClangSwitchBuilder = add("-iquote", path)
  override fun withFrameworkSearchPath(path: String): ClangSwitchBuilder = add("-F$path")
  override fun withSystemFrameworkSearchPath(path: String): ClangSwitchBuilder = add("-iframework", path)
  override fun withNoStdInc(): ClangSwitchBuilder = add("-nostdinc")
  override fun withForceInclude(file: String): ClangSwitchBuilder = add("-include", file)
  /**
   * A null value defines the bare name, so ("X", null) gives "-DX" and ("X", "1") gives "-DX=1".
   */
  override fun withMacro(name: String, value: String?): ClangSwitchBuilder = add(if (value == null) "-D$name" else "-D$name=$value")
  override fun withMacro(name: String): ClangSwitchBuilder = add("-D$name")
  override fun withUndefMacro(macro: String): ClangSwitchBuilder = add("-U$macro")
}
