/*
 * Turns compiler-neutral switch requests into GCC syntax by passing the arguments to withSwitch or
 * withSwitches of the base class and returning what those return. Some options are glued to their
 * value ("-I/usr/include"), while others take the value as the next argument ("-isystem",
 * "/usr/include"). The companion maps language kinds and standards to the names that "-x" and
 * "-std=" take, and @JvmStatic exposes both maps to Java callers.
 */
package com.jetbrains.cidr.lang.workspace.compiler

import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.OCLanguageStandard
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder

/**
 * Writes compiler-neutral requests in GCC's command line syntax.
 */
open class GCCSwitchBuilder(cidrSwitchBuilder: CidrSwitchBuilder) : CompilerSpecificSwitchBuilder(cidrSwitchBuilder) {
  override fun withIncludePath(path: String): CompilerSpecificSwitchBuilder = withSwitch("-I$path")

  /**
   * "-isystem" reads its path from the next argument, so the two are passed as separate list
   * items. "-iquote", "-iframework" and "-include" below work the same way.
   */
  override fun withSystemIncludePath(path: String): CompilerSpecificSwitchBuilder = withSwitches(listOf("-isystem", path))

  override fun withQuoteIncludePath(path: String): CompilerSpecificSwitchBuilder = withSwitches(listOf("-iquote", path))

  override fun withFrameworkSearchPath(path: String): CompilerSpecificSwitchBuilder = withSwitch("-F$path")

  override fun withSystemFrameworkSearchPath(path: String): CompilerSpecificSwitchBuilder = withSwitches(listOf("-iframework", path))

  override fun withNoStdInc(): CompilerSpecificSwitchBuilder = withSwitch("-nostdinc")

  override fun withForceInclude(file: String): CompilerSpecificSwitchBuilder = withSwitches(listOf("-include", file))

  /**
   * A null value gives a bare "-DNAME"; otherwise the value follows an equals sign, so ("DEBUG",
   * "2") becomes "-DDEBUG=2".
   */
  override fun withMacro(name: String, value: String?): CompilerSpecificSwitchBuilder =
    withSwitch(if (value == null) "-D$name" else "-D$name=$value")

  override fun withMacro(name: String): CompilerSpecificSwitchBuilder = withMacro(name, null)

  override fun withUndefMacro(macro: String): CompilerSpecificSwitchBuilder = withSwitch("-U$macro")

  /**
   * The name comes from languageName, so any kind other than C, Objective-C and Objective-C++ is
   * passed as "c++".
   */
  override fun withLanguageKind(kind: OCLanguageKind): CompilerSpecificSwitchBuilder = withSwitches(listOf("-x", languageName(kind)))

  override fun withLanguageStandard(standard: OCLanguageStandard): CompilerSpecificSwitchBuilder = withSwitch("-std=" + standardName(standard))

  /**
   * The level is appended unchanged: 3 gives "-g3" and 0 gives "-g0".
   */
  override fun withDebugInfo(level: Int): CompilerSpecificSwitchBuilder = withSwitch("-g$level")

  override fun withDisableOptimization(): CompilerSpecificSwitchBuilder = withSwitch("-O0")

  /**
   * The level is appended unchanged, so 2 gives "-O2".
   */
  override fun withOptimizationLevel(level: Int): CompilerSpecificSwitchBuilder = withSwitch("-O$level")

  override fun withSyntaxOnly(): CompilerSpecificSwitchBuilder = withSwitch("-fsyntax-only")

  /**
   * "-c" stops after compiling, so the output is an object file. withExecutable below omits "-c",
   * so that compiler run also links.
   */
  override fun withObjectFile(file: String): CompilerSpecificSwitchBuilder = withSwitches(listOf("-c", "-o", file))

  override fun withExecutable(file: String): CompilerSpecificSwitchBuilder = withSwitches(listOf("-o", file))

  /**
   * An argument starting with "@" makes the compiler read more arguments from that file.
   */
  override fun withResponseFile(file: String): CompilerSpecificSwitchBuilder = withSwitch("@$file")

  companion object {
    // C, OBJ_C and OBJ_CPP get their own names, and every other kind, CPP included, falls through
    // to "c++".
    @JvmStatic
    fun languageName(kind: OCLanguageKind): String = when (kind) {
      CLanguageKind.C -> "c"
      CLanguageKind.OBJ_C -> "objective-c"
      CLanguageKind.OBJ_CPP -> "objective-c++"
      else -> "c++"
    }

    // C23 is written as "c2x", a name GCC also accepts for that standard. Every other standard is
    // written under its usual "-std" name.
    @JvmStatic
    fun standardName(standard: OCLanguageStandard): String = when (standard) {
      OCLanguageStandard.C89 -> "c89"
      OCLanguageStandard.C99 -> "c99"
      OCLanguageStandard.C11 -> "c11"
      OCLanguageStandard.C17 -> "c17"
      OCLanguageStandard.C23 -> "c2x"
      OCLanguageStandard.CPP98 -> "c++98"
      OCLanguageStandard.CPP11 -> "c++11"
      OCLanguageStandard.CPP14 -> "c++14"
      OCLanguageStandard.CPP17 -> "c++17"
      OCLanguageStandard.CPP20 -> "c++20"
      OCLanguageStandard.CPP23 -> "c++23"
    }
  }
}
