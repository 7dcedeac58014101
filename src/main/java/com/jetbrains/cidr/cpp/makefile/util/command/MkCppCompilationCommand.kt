package com.jetbrains.cidr.cpp.makefile.util.command

import com.jetbrains.cidr.cpp.project.command.CPPCompilationCommand

/**
 * The compilation of one [file] out of a make command: run in [directory], with the compiler and the arguments of
 * [args].
 */
@Suppress("FunctionName")
fun MkCppCompilationCommand(directory: MkParsedArg, file: MkParsedArg, args: List<MkParsedArg>): CPPCompilationCommand =
  CPPCompilationCommand(directory.value, file.value, null, args.map(MkParsedArg::value))
