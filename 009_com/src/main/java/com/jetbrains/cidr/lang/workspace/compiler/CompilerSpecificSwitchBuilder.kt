/*
 * Wraps a CidrSwitchBuilder so callers add compiler switches through purpose-named calls, while
 * each subclass writes those calls in one compiler's syntax. Every with-method returns the
 * builder, so calls chain. Raw switches and parsed command lines go straight to the wrapped
 * builder, and build or buildRaw read back what it has gathered. A header search path is sent to
 * one of the abstract path methods according to its kind. The companion's getBuilder asks the
 * compiler kind for its subclass and may return null.
 */
package com.jetbrains.cidr.lang.workspace.compiler

import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.OCLanguageStandard
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath

abstract class CompilerSpecificSwitchBuilder(
    val cidrSwitchBuilder: CidrSwitchBuilder
) {
  fun build(): CidrCompilerSwitches = cidrSwitchBuilder.build()
  /**
   * Builds from the wrapped builder on every call and returns the switches in raw form.
   */
  fun buildRaw(): List<String> = build().getList(CidrCompilerSwitches.Format.RAW)

  fun withCommandLine(commandLine: String, format: CidrCompilerSwitches.Format): CompilerSpecificSwitchBuilder =
      apply { cidrSwitchBuilder.parseAndAdd(commandLine, format) }

  fun withSwitches(switches: List<String>): CompilerSpecificSwitchBuilder =
      apply { cidrSwitchBuilder.addAllRaw(switches) }
  /**
   * Converts the switches to their raw list and reuses the list overload, so both overloads add
   * switches the same way.
   */
  fun withSwitches(switches: CidrCompilerSwitches) = withSwitches(switches.getList(CidrCompilerSwitches.Format.RAW))
  fun withSwitch(s: String?): CompilerSpecificSwitchBuilder =
      apply { cidrSwitchBuilder.addSingleRaw(s) }

  /**
   * The checks run in order, so a path flagged as both a frameworks path and built-in headers
   * becomes a framework search path; a path with none of the three flags falls through to
   * withIncludePath.
   */
  fun withHeaderSearchPath(path: HeadersSearchPath) = when {
    path.isFrameworksSearchPath -> withFrameworkSearchPath(path.path)
    path.isBuiltInHeaders -> withSystemIncludePath(path.path)
    path.isUserHeaders -> withQuoteIncludePath(path.path)
    else -> withIncludePath(path.path)
  }
  abstract fun withIncludePath(path: String): CompilerSpecificSwitchBuilder
  abstract fun withSystemIncludePath(path: String): CompilerSpecificSwitchBuilder
  abstract fun withQuoteIncludePath(path: String): CompilerSpecificSwitchBuilder
  abstract fun withFrameworkSearchPath(path: String): CompilerSpecificSwitchBuilder
  abstract fun withSystemFrameworkSearchPath(path: String): CompilerSpecificSwitchBuilder

  abstract fun withNoStdInc(): CompilerSpecificSwitchBuilder

  abstract fun withForceInclude(file: String): CompilerSpecificSwitchBuilder

  abstract fun withMacro(name: String, value: String?): CompilerSpecificSwitchBuilder
  abstract fun withMacro(name: String): CompilerSpecificSwitchBuilder
  abstract fun withUndefMacro(macro: String): CompilerSpecificSwitchBuilder

  abstract fun withLanguageKind(kind: OCLanguageKind): CompilerSpecificSwitchBuilder
  abstract fun withLanguageStandard(standard: OCLanguageStandard): CompilerSpecificSwitchBuilder

  /**
   * Callers that pass no argument get level 2; each subclass decides how a level is written.
   */
  abstract fun withDebugInfo(level: Int = 2): CompilerSpecificSwitchBuilder
  abstract fun withDisableOptimization(): CompilerSpecificSwitchBuilder
  abstract fun withOptimizationLevel(level: Int = 1): CompilerSpecificSwitchBuilder

  abstract fun withSyntaxOnly(): CompilerSpecificSwitchBuilder

  abstract fun withObjectFile(file: String): CompilerSpecificSwitchBuilder
  abstract fun withExecutable(file: String): CompilerSpecificSwitchBuilder

  abstract fun withResponseFile(file: String): CompilerSpecificSwitchBuilder

  /**
   * Adds POSIX search path flags
   */
  open fun withPosixSearchPathFlags(): CompilerSpecificSwitchBuilder = this

  /**
   * Adds special switches to write preprocessor defines
   */
  open fun withWritePreprocessorDefines(): CompilerSpecificSwitchBuilder = this

  /**
   * Adds special switches for pch pre-processing
   */
  open fun withWritePchPreprocess(): CompilerSpecificSwitchBuilder = this

  companion object {
    /**
     * When no CidrSwitchBuilder is passed, a fresh one is created; JvmOverloads gives Java callers
     * a one-argument form as well.
     */
    @JvmStatic
    @JvmOverloads
    fun getBuilder(compilerKind: OCCompilerKind, cidrSwitchBuilder: CidrSwitchBuilder = CidrSwitchBuilder()): CompilerSpecificSwitchBuilder? =
      compilerKind.getSwitchBuilder(cidrSwitchBuilder)
  }
}
