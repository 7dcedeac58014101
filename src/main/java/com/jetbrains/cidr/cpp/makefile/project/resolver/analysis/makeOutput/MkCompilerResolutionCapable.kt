package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches.Format
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import java.nio.file.Path

/**
 * Delegates the determination of whether a given invocation corresponds to a known compiler (or not) to a [compilerResolver].
 */
internal interface MkCompilerResolutionCapable {

  /**
   * Maps a compiler executable path to its kind; an unknown-kind result means "not a compiler".
   */
  val compilerResolver: (Path, CidrToolEnvironment) -> OCCompilerKind

  /**
   * Used to split raw commands into arguments.
   */
  val flagsFormat: Format
    get() = Format.BASH_SHELL
}
