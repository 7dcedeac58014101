/*
 * Turns generic compiler settings into ispc command-line switches, emitting only include paths,
 * macro definitions and the define-dump switch. All three include-path kinds collapse into a plain
 * -I. Every other setting, such as frameworks, undefs, language, optimisation, outputs and
 * response files, returns the builder unchanged, so callers can chain every method even when ispc
 * gets no switch. Each emitting method appends through withSwitch to the wrapped
 * CidrSwitchBuilder, which defaults to a fresh instance.
 */
package com.jetbrains.cidr.lang.workspace.compiler.ispc

import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.OCLanguageStandard
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder
import com.jetbrains.cidr.lang.workspace.compiler.CompilerSpecificSwitchBuilder

internal class IspcSwitchBuilder(cidrSwitchBuilder: CidrSwitchBuilder = CidrSwitchBuilder()) :
    CompilerSpecificSwitchBuilder(cidrSwitchBuilder) {
  override fun withIncludePath(path: String): CompilerSpecificSwitchBuilder {
    return withSwitch("-I" + path)
  }

  /**
   * System and quote paths are not told apart from ordinary ones, so their search order relative
   * to the other -I paths is simply the order of the calls.
   */
  override fun withSystemIncludePath(path: String): CompilerSpecificSwitchBuilder {
    return withSwitch("-I" + path)
  }

  override fun withQuoteIncludePath(path: String): CompilerSpecificSwitchBuilder {
    return withSwitch("-I" + path)
  }

  override fun withFrameworkSearchPath(path: String): CompilerSpecificSwitchBuilder {
    return this
  }

  override fun withSystemFrameworkSearchPath(path: String): CompilerSpecificSwitchBuilder {
    return this
  }

  override fun withNoStdInc(): CompilerSpecificSwitchBuilder {
    return this
  }

  override fun withForceInclude(file: String): CompilerSpecificSwitchBuilder {
    return this
  }

  /**
   * A null value goes to the one-argument form, because the string template would otherwise print
   * -DNAME=null.
   */
  override fun withMacro(name: String, value: String?): CompilerSpecificSwitchBuilder {
    if (value == null) {
      return withMacro(name)
    }
    // An empty value defines the macro empty, so ("FOO", "") emits -DFOO=, while a null value emits bare -DFOO.
    return withSwitch("-D${name}=${value}")
  }

  override fun withMacro(name: String): CompilerSpecificSwitchBuilder {
    return withSwitch("-D" + name)
  }

  override fun withUndefMacro(macro: String): CompilerSpecificSwitchBuilder {
    return this
  }

  override fun withLanguageKind(kind: OCLanguageKind): CompilerSpecificSwitchBuilder {
    return this
  }

  override fun withLanguageStandard(standard: OCLanguageStandard): CompilerSpecificSwitchBuilder {
    return this
  }

  override fun withDebugInfo(level: Int): CompilerSpecificSwitchBuilder {
    return this
  }

  override fun withDisableOptimization(): CompilerSpecificSwitchBuilder {
    return this
  }

  override fun withOptimizationLevel(level: Int): CompilerSpecificSwitchBuilder {
    return this
  }

  override fun withSyntaxOnly(): CompilerSpecificSwitchBuilder {
    return this
  }

  override fun withObjectFile(file: String): CompilerSpecificSwitchBuilder {
    return this
  }

  override fun withExecutable(file: String): CompilerSpecificSwitchBuilder {
    return this
  }

  /**
   * The response file name is dropped and no switch is added for it.
   */
  override fun withResponseFile(file: String): CompilerSpecificSwitchBuilder {
    return this
  }

  override fun withWritePreprocessorDefines(): CompilerSpecificSwitchBuilder {
    return withSwitch("-dD")
  }
}
