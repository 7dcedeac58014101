@file:JvmName("MkParsedArgsUtil")

package com.jetbrains.cidr.cpp.makefile.util.command

import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches

object MkParsedArgs {
  /**
   * The command text rebuilt from the arguments, separated by single spaces.
   */
  @JvmStatic
  fun getRawCommand(args: List<MkParsedArg>): String = args.joinToString(" ") { it.value }
}

/**
 * Splits the command into arguments using the given flag format.
 */
fun MkRawCommand.toParsedArgs(flagsFormat: CidrCompilerSwitches.Format): MkParsedArgsEx =
  with(MkDefaultCommandLineParser(flagsFormat)) { toParsedArgs() }
