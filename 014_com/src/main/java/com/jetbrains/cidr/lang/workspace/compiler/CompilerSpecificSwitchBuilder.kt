/*
 * Gives a chainable API over a CidrSwitchBuilder, where each compiler kind implements the abstract
 * methods to emit its own flag syntax for language, optimization, outputs, include paths and
 * macros. The generic methods add raw switches directly. Every with-method returns a builder so
 * calls chain, and build or buildRaw reads the accumulated switches at the end. Instances come
 * from the companion's getBuilder, which asks the compiler kind for one and may return null.
 */
package com.jetbrains.cidr.lang.workspace.compiler

import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.OCLanguageStandard
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath

abstract class CompilerSpecificSwitchBuilder internal constructor(val cidrSwitchBuilder: CidrSwitchBuilder) {
  fun build(): CidrCompilerSwitches = cidrSwitchBuilder.build()
  /**
   * Returns the accumulated switches as a list in RAW format.
   */
  fun buildRaw(): List<String> = build().getList(CidrCompilerSwitches.Format.RAW)

  abstract fun withLanguageKind(kind: OCLanguageKind): CompilerSpecificSwitchBuilder
  abstract fun withLanguageStandard(standard: OCLanguageStandard): CompilerSpecificSwitchBuilder

  abstract fun withDebugInfo(level: Int = 2): CompilerSpecificSwitchBuilder
  abstract fun withDisableOptimization(): CompilerSpecificSwitchBuilder
  abstract fun withOptimizationLevel(level: Int = 1): CompilerSpecificSwitchBuilder

  abstract fun withSyntaxOnly(): CompilerSpecificSwitchBuilder

  abstract fun withObjectFile(file: String): CompilerSpecificSwitchBuilder
  abstract fun withExecutable(file: String): CompilerSpecificSwitchBuilder
  abstract fun withResponseFile(file: String): CompilerSpecificSwitchBuilder

  /**
   * The command line is parsed in the given format and its switches are appended to the existing
   * ones.
   */
  fun withCommandLine(commandLine: String,
                      format: CidrCompilerSwitches.Format): CompilerSpecificSwitchBuilder =
    also { cidrSwitchBuilder.parseAndAdd(commandLine, format) }

  fun withSwitches(switches: List<String>): CompilerSpecificSwitchBuilder = also { cidrSwitchBuilder.addAllRaw(switches) }
  /**
   * Converts to RAW first, so these switches go through the same addAllRaw path as plain strings.
   */
  fun withSwitches(switches: CidrCompilerSwitches): CompilerSpecificSwitchBuilder = withSwitches(switches.getList(CidrCompilerSwitches.Format.RAW))
  fun withSwitch(s: String?): CompilerSpecificSwitchBuilder = also { cidrSwitchBuilder.addSingleRaw(s) }

  /**
   * The framework check comes first, so a path flagged as both framework and user headers becomes
   * a framework search path. Any path that is neither becomes a plain include path.
   */
  fun withHeaderSearchPath(path: HeadersSearchPath) =
    when {
      path.isFrameworksSearchPath -> withFrameworkSearchPath(path.path)
      path.isUserHeaders -> withQuoteIncludePath(path.path)
      else -> withIncludePath(path.path)
    }

  abstract fun withIncludePath(path: String): CompilerSpecificSwitchBuilder
  abstract fun withSystemIncludePath(path: String): CompilerSpecificSwitchBuilder
  abstract fun withQuoteIncludePath(path: String): CompilerSpecificSwitchBuilder

  abstract fun withFrameworkSearchPath(path: String): CompilerSpecificSwitchBuilder

  abstract fun withNoStdInc(): CompilerSpecificSwitchBuilder
  abstract fun withForceInclude(file: String): CompilerSpecificSwitchBuilder

  abstract fun withMacro(name: String, value: String?): CompilerSpecificSwitchBuilder
  abstract fun withMacro(name: String): CompilerSpecificSwitchBuilder
  abstract fun withUndefMacro(macro: String): CompilerSpecificSwitchBuilder

  companion object {
    @JvmStatic
    fun getBuilder(compilerKind: OCCompilerKind, cidrSwitchBuilder: CidrSwitchBuilder): CompilerSpecificSwitchBuilder? {
      return compilerKind.getSwitchBuilder(cidrSwitchBuilder)
    }

    @JvmStatic
    fun getBuilder(compilerKind: OCCompilerKind): CompilerSpecificSwitchBuilder? {
      // Each call starts a fresh CidrSwitchBuilder, so switches never carry over between builders.
      return getBuilder(compilerKind, CidrSwitchBuilder())
    }
  }
}
