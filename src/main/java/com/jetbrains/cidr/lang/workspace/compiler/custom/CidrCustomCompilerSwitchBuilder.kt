/*
 * Turns generic compiler-option requests into command-line switches for a custom compiler. Only
 * include paths and macro definitions produce switches, each added through the base class's
 * withSwitch. Every other request returns this unchanged, so callers can keep chaining without
 * special cases.
 */
package com.jetbrains.cidr.lang.workspace.compiler.custom

import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.OCLanguageStandard
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder
import com.jetbrains.cidr.lang.workspace.compiler.CompilerSpecificSwitchBuilder

class CidrCustomCompilerSwitchBuilder(cidrSwitchBuilder: CidrSwitchBuilder) : CompilerSpecificSwitchBuilder(
  cidrSwitchBuilder) {
  override fun withIncludePath(path: String): CompilerSpecificSwitchBuilder {
    return withSwitch("-I" + path)
  }

  override fun withSystemIncludePath(path: String): CompilerSpecificSwitchBuilder {
    // System and quote include paths get no separate flag. For example, "/usr/include" becomes
    // -I/usr/include, the same as a plain include path.
    return withSwitch("-I" + path)
  }

  override fun withQuoteIncludePath(path: String): CompilerSpecificSwitchBuilder {
    return withSwitch("-I" + path)
  }

  override fun withFrameworkSearchPath(path: String): CompilerSpecificSwitchBuilder {
    // Framework paths, nostdinc and forced includes produce no switch; returning this keeps call
    // chains working.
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

  override fun withMacro(name: String, value: String?): CompilerSpecificSwitchBuilder {
    // A null value means the macro is defined with no value. This delegates to the one-argument
    // form, so ("FOO", null) gives -DFOO.
    if (value == null) {
      return withMacro(name)
    }
    // An empty value defines the macro empty, so ("FOO", "") gives -DFOO= and ("FOO", "2") gives -DFOO=2.
    return withSwitch("-D" + name + "=" + value)
  }

  override fun withMacro(name: String): CompilerSpecificSwitchBuilder {
    return withSwitch("-D" + name)
  }

  override fun withUndefMacro(macro: String): CompilerSpecificSwitchBuilder {
    // Undefine requests emit nothing, so a macro defined earlier through withMacro stays defined.
    return this
  }

  /**
   * Language kind and standard, debug level, optimization and output-file requests likewise add no
   * switch.
   */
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

  override fun withResponseFile(file: String): CompilerSpecificSwitchBuilder {
    return this
  }
}
