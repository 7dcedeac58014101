package com.jetbrains.cidr.cpp.makefile.util.command

/**
 * Splits a raw shell command into its arguments.
 */
interface MkCommandLineParser {
  fun MkRawCommand.toParsedArgs(): MkParsedArgsEx
}
