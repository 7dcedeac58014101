package com.jetbrains.cidr.cpp.makefile.util.command

import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches

/**
 * MinGW make runs its commands through a POSIX shell, so they are split with bash rules whatever the host is.
 */
internal object MkMinGwCommandLineParser : MkCommandLineParser by MkDefaultCommandLineParser(CidrCompilerSwitches.Format.BASH_SHELL)
