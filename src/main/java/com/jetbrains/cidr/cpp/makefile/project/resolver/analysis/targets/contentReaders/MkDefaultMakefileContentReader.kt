package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.contentReaders

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.execution.process.ProcessOutput
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.MkEnvironmentAwareMakeEnvironmentProvider.Companion.asMakeEnvironmentProvider
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.MkMakeEnvironmentProvider
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkErrorHandler
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkMakeInput
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkMakefileContentReader
import com.jetbrains.cidr.cpp.makefile.tool.MakeSwitchBuilder
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment

/**
 * Runs the make of the environment (else the one on the PATH) in the makefile's directory, with
 * the environment's compilers, and hands its output on line by line.
 * [contentReaderFunction] runs the command line to its end.
 */
class MkDefaultMakefileContentReader(
  private val environment: CPPEnvironment,
  private val contentReaderFunction: (GeneralCommandLine) -> ProcessOutput = { CapturingProcessHandler(it).runProcess() },
) : MkMakefileContentReader {
  override fun read(
    input: MkMakeInput,
    makeArgs: MakeSwitchBuilder,
    onStdout: MkMakeEnvironmentProvider.(String) -> Unit,
    onStderr: (String) -> Unit,
    onUnexpectedExitCode: (Int) -> Unit,
    errorHandler: MkErrorHandler,
  ) {
    val directory = when (input) {
      is MkMakeInput.MakefileDirectory -> input.directory
    }
    val makeEnvironment = environment.asMakeEnvironmentProvider()
    val commandLine = GeneralCommandLine(environment.make?.executablePath ?: "make")
      .withParameters(makeArgs.build())
      .withWorkDirectory(directory.toFile())
      .withEnvironment(makeEnvironment.makeEnvironment)
    val output = contentReaderFunction(commandLine)
    output.stdoutLines.forEach { makeEnvironment.onStdout(it) }
    output.stderr.lines().filter { it.isNotEmpty() }.forEach(onStderr)
    // With --question make exits with 1 when some target is out of date; only a higher code is a
    // failure.
    if (output.exitCode > 1) {
      onUnexpectedExitCode(output.exitCode)
    }
  }
}
