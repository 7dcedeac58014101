package com.jetbrains.cidr.lang.workspace.compiler

import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder

/**
 * Splits raw compiler switches into single arguments: an item may hold several arguments, split and unquoted by the
 * Windows command line rules or else by the shell's.
 */
object CompilerSplitArgs {
  @JvmStatic
  fun parse(switches: List<String>, isWindows: Boolean): List<String> {
    val format = if (isWindows) CidrCompilerSwitches.Format.WINDOWS_SHELL else CidrCompilerSwitches.Format.BASH_SHELL
    return switches.flatMap { CidrSwitchBuilder.parseArgs(it, format) }
  }
}
