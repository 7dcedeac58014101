/*
 * Exposes one shared parser that uses bash shell quoting, under this file name for Java callers.
 */
@file:JvmName("MkPosixCommandLineParser")

package com.jetbrains.cidr.cpp.makefile.util.command

import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches

val MkPosixCommandLineParser: MkCommandLineParser = MkDefaultCommandLineParser(CidrCompilerSwitches.Format.BASH_SHELL)
