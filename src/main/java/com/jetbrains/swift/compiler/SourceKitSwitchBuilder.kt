/*
 * Maps each generic compiler option onto the argument list SourceKit's swiftc accepts. Each option
 * is appended through withSwitch or withSwitches, and the builder is returned so calls chain.
 * Options swiftc spells itself are added bare, Clang-only ones go through withClangSwitches, and
 * the language kind and standard add nothing.
 */
package com.jetbrains.swift.compiler

import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.OCLanguageStandard
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder
import com.jetbrains.cidr.lang.workspace.compiler.CompilerSpecificSwitchBuilder

/**
 * Switches for the Swift compiler as SourceKit takes them: search paths and macros in swiftc's own
 * form, switches only the Clang importer understands passed on through -Xcc.
 */
class SourceKitSwitchBuilder(cidrSwitchBuilder: CidrSwitchBuilder = CidrSwitchBuilder()) : CompilerSpecificSwitchBuilder(cidrSwitchBuilder) {
  override fun withIncludePath(path: String): CompilerSpecificSwitchBuilder = withSwitches(listOf("-I", path))

  /**
   * swiftc has no -isystem of its own, so the pair is forwarded to Clang.
   */
  override fun withSystemIncludePath(path: String): CompilerSpecificSwitchBuilder = withClangSwitches("-isystem", path)

  override fun withQuoteIncludePath(path: String): CompilerSpecificSwitchBuilder = withClangSwitches("-iquote", path)

  override fun withFrameworkSearchPath(path: String): CompilerSpecificSwitchBuilder = withSwitches(listOf("-F", path))

  override fun withSystemFrameworkSearchPath(path: String): CompilerSpecificSwitchBuilder = withSwitches(listOf("-Fsystem", path))

  override fun withNoStdInc(): CompilerSpecificSwitchBuilder = withClangSwitches("-nostdinc")

  /**
   * The forced include becomes the Objective-C header that swiftc imports into the module.
   */
  override fun withForceInclude(file: String): CompilerSpecificSwitchBuilder = withSwitches(listOf("-import-objc-header", file))

  // swiftc's -D takes a condition name only; a value goes to the Clang importer.
  override fun withMacro(name: String, value: String?): CompilerSpecificSwitchBuilder =
    if (value == null) withSwitch("-D$name") else withClangSwitches("-D$name=$value")

  /**
   * A name alone takes the swiftc -D path of the two-argument form.
   */
  override fun withMacro(name: String): CompilerSpecificSwitchBuilder = withMacro(name, null)

  override fun withUndefMacro(macro: String): CompilerSpecificSwitchBuilder = withClangSwitches("-U$macro")

  // The language of a Swift file is implied by the compiler.
  override fun withLanguageKind(kind: OCLanguageKind): CompilerSpecificSwitchBuilder = this

  /**
   * Ignored like the language kind: the builder comes back unchanged.
   */
  override fun withLanguageStandard(standard: OCLanguageStandard): CompilerSpecificSwitchBuilder = this

  /**
   * Any level yields the same -g, and below, every optimization level likewise maps to -O.
   */
  override fun withDebugInfo(level: Int): CompilerSpecificSwitchBuilder = withSwitch("-g")

  override fun withDisableOptimization(): CompilerSpecificSwitchBuilder = withSwitch("-Onone")

  override fun withOptimizationLevel(level: Int): CompilerSpecificSwitchBuilder = withSwitch("-O")

  override fun withSyntaxOnly(): CompilerSpecificSwitchBuilder = withSwitch("-parse")

  /**
   * -c limits the run to compiling, and the object path follows -o.
   */
  override fun withObjectFile(file: String): CompilerSpecificSwitchBuilder = withSwitches(listOf("-c", "-o", file))

  override fun withExecutable(file: String): CompilerSpecificSwitchBuilder = withSwitches(listOf("-o", file))

  override fun withResponseFile(file: String): CompilerSpecificSwitchBuilder = withSwitch("@$file")

  /**
   * Each argument gets its own -Xcc: withClangSwitches("-isystem", "/p") appends -Xcc -isystem
   * -Xcc /p, so the path reaches the Clang importer too.
   */
  private fun withClangSwitches(vararg switches: String): CompilerSpecificSwitchBuilder =
    withSwitches(switches.flatMap { listOf("-Xcc", it) })
}
