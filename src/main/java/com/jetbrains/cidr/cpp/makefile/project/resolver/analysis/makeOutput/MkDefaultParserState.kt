/*
 * Mutable state filled in while Make output is parsed. Compilation commands accumulate through
 * `+=`, and the three counters start at zero and are changed by whoever holds the state. The
 * compiler resolver and flags format are kept from the constructor for the compiler-invocation
 * checks.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches.Format
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import java.nio.file.Path

internal class MkDefaultParserState(override val compilerResolver: (Path, CidrToolEnvironment) -> OCCompilerKind,
                                    override val flagsFormat: Format = Format.BASH_SHELL) : MkMutableParserState {

  /**
   * Insertion-ordered, so commands are read back in the order they were added, and an invocation
   * equal to one already present is not stored twice.
   */
  private val _compilationCommands: LinkedHashSet<MkCompilerInvocation> = linkedSetOf()

  override val compilationCommands: Set<MkCompilerInvocation>
    get() = _compilationCommands

  override fun plusAssign(compilationCommand: MkCompilerInvocation) {
    _compilationCommands += compilationCommand
  }

  override var makeServiceMessages: Int = 0

  override var makeInvocations: Int = 0

  override var directoryChanges: Int = 0

  override fun toString(): String =
    """${compilationCommands.size} compilation command(s), $makeServiceMessages make service message(s), $makeInvocations make invocation(s), $directoryChanges directory change(s)"""
}
