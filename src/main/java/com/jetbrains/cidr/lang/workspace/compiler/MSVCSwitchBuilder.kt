/*
 * Turns compiler-neutral switch requests into cl.exe syntax through withSwitch and withSwitches of
 * the base class. cl.exe has no quote or framework search paths, so quote and framework paths
 * become "/I" paths, and system framework paths become "/external:I" paths. Standards and
 * optimization levels are mapped to the nearest values that cl.exe takes.
 */
package com.jetbrains.cidr.lang.workspace.compiler

import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.OCLanguageStandard
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder

/**
 * Writes compiler-neutral requests in the MSVC (cl.exe) command line syntax. Frameworks and quote
 * paths do not exist there: they become plain include paths.
 */
open class MSVCSwitchBuilder(cidrSwitchBuilder: CidrSwitchBuilder) : CompilerSpecificSwitchBuilder(cidrSwitchBuilder) {
  override fun withIncludePath(path: String): CompilerSpecificSwitchBuilder = withSwitch("/I$path")

  /**
   * "/external:I" takes its path as the next argument, unlike "/I", which is glued to its path.
   */
  override fun withSystemIncludePath(path: String): CompilerSpecificSwitchBuilder = withSwitches(listOf("/external:I", path))

  override fun withQuoteIncludePath(path: String): CompilerSpecificSwitchBuilder = withIncludePath(path)

  override fun withFrameworkSearchPath(path: String): CompilerSpecificSwitchBuilder = withIncludePath(path)

  override fun withSystemFrameworkSearchPath(path: String): CompilerSpecificSwitchBuilder = withSystemIncludePath(path)

  override fun withNoStdInc(): CompilerSpecificSwitchBuilder = withSwitch("/X")

  override fun withForceInclude(file: String): CompilerSpecificSwitchBuilder = withSwitch("/FI$file")

  override fun withMacro(name: String, value: String?): CompilerSpecificSwitchBuilder =
    withSwitch(if (value == null) "/D$name" else "/D$name=$value")

  override fun withMacro(name: String): CompilerSpecificSwitchBuilder = withMacro(name, null)

  override fun withUndefMacro(macro: String): CompilerSpecificSwitchBuilder = withSwitch("/U$macro")

  /**
   * Only C gives "/TC". Every other kind, Objective-C included, is compiled as C++ with "/TP".
   */
  override fun withLanguageKind(kind: OCLanguageKind): CompilerSpecificSwitchBuilder =
    withSwitch(if (kind == CLanguageKind.C) "/TC" else "/TP")

  /**
   * Older standards are raised to the lowest one listed here: C89 and C99 become "/std:c11", and
   * C++98 and C++11 become "/std:c++14". C23 is sent as "/std:c17", and C++23 as "/std:c++latest".
   */
  override fun withLanguageStandard(standard: OCLanguageStandard): CompilerSpecificSwitchBuilder = withSwitch(when (standard) {
    OCLanguageStandard.C89, OCLanguageStandard.C99, OCLanguageStandard.C11 -> "/std:c11"
    OCLanguageStandard.C17, OCLanguageStandard.C23 -> "/std:c17"
    OCLanguageStandard.CPP98, OCLanguageStandard.CPP11, OCLanguageStandard.CPP14 -> "/std:c++14"
    OCLanguageStandard.CPP17 -> "/std:c++17"
    OCLanguageStandard.CPP20 -> "/std:c++20"
    OCLanguageStandard.CPP23 -> "/std:c++latest"
  })

  /**
   * A single debug-info switch is written, so the level is not used.
   */
  override fun withDebugInfo(level: Int): CompilerSpecificSwitchBuilder = withSwitch("/Zi")

  override fun withDisableOptimization(): CompilerSpecificSwitchBuilder = withSwitch("/Od")

  /**
   * A level of 0 or below gives "/Od", 1 gives "/O1", and anything higher gives "/O2"; for
   * example, 3 gives "/O2".
   */
  override fun withOptimizationLevel(level: Int): CompilerSpecificSwitchBuilder = withSwitch(if (level <= 0) "/Od" else if (level == 1) "/O1" else "/O2")

  override fun withSyntaxOnly(): CompilerSpecificSwitchBuilder = withSwitch("/Zs")

  /**
   * "/c" compiles without linking, and "/Fo" is glued to the object file name.
   */
  override fun withObjectFile(file: String): CompilerSpecificSwitchBuilder = withSwitches(listOf("/c", "/Fo$file"))

  override fun withExecutable(file: String): CompilerSpecificSwitchBuilder = withSwitch("/Fe$file")

  override fun withResponseFile(file: String): CompilerSpecificSwitchBuilder = withSwitch("@$file")
}
