/*
 * Splits a raw command's value into switches in the given flag format, wraps each as MkParsedArg
 * and keeps the command's start and end terminators.
 */
package com.jetbrains.cidr.cpp.makefile.util.command

import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder

internal class MkDefaultCommandLineParser(private val flagsFormat: CidrCompilerSwitches.Format) : MkCommandLineParser {
    override fun MkRawCommand.toParsedArgs(): MkParsedArgsEx {
        val args = CidrSwitchBuilder.parseArgs(value, flagsFormat).map(::MkParsedArg)
        return MkParsedArgsEx(args, startTerminator, endTerminator)
    }
}
