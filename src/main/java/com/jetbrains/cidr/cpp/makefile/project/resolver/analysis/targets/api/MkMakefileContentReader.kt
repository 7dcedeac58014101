package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api

import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.MkMakeEnvironmentProvider
import com.jetbrains.cidr.cpp.makefile.tool.MakeSwitchBuilder

/**
 * Runs make on [MkMakeInput] with the given switches and hands each output line, error line and
 * the exit code to the callbacks (output lines with the environment make ran with).
 */
interface MkMakefileContentReader {
  fun read(
    input: MkMakeInput,
    makeArgs: MakeSwitchBuilder,
    onStdout: MkMakeEnvironmentProvider.(String) -> Unit,
    onStderr: (String) -> Unit,
    onUnexpectedExitCode: (Int) -> Unit,
    errorHandler: MkErrorHandler,
  )
}
