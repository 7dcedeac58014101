/*
 * Starts make for a resolver state. It turns the switches and targets into an argument list,
 * builds a command line in the project directory through the given factory, and adds the build
 * environment. It then creates the process on the environment's host machine. The returned handler
 * already has a termination listener attached for the project.
 */
@file:JvmName("MkResolverUtilKt")

package com.jetbrains.cidr.cpp.makefile.project.resolver

import com.intellij.execution.process.BaseProcessHandler
import com.intellij.execution.process.ProcessNotCreatedException
import com.intellij.execution.process.ProcessTerminatedListener
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.cidr.cpp.makefile.io.MkCommandLineFactory
import com.jetbrains.cidr.cpp.makefile.tool.MakeSwitchBuilder
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.toolchains.CPPBuildUtil
import java.nio.charset.Charset
import java.util.concurrent.CancellationException

private val LOGGER: Logger = Logger.getInstance(MakefileResolverState::class.java)

@Throws(CancellationException::class, ProcessNotCreatedException::class)
internal fun MakefileResolverState.runMake(targets: List<String>, switches: List<String>,
                                           additionalEnvironment: Map<String, String>,
                                           standardStreamsCharset: Charset,
                                           commandLineFactory: MkCommandLineFactory): BaseProcessHandler<*> {
  // Falls back to the bare name make when the environment has no make tool or the tool has no
  // path.
  val makeExecutable = environment.make?.executablePath ?: "make"
  val makeSwitches = MakeSwitchBuilder.getInstance()
  makeSwitches.withSwitches(switches)
  makeSwitches.withTargets(targets)

  // usePty goes to both the factory and createProcess, so the command line and the process agree
  // on it.
  val usePty = false
  val colored = false
  val splitLines = true

  val cmd = commandLineFactory.buildCommandLine(
      MkParsedArg(makeExecutable), projectPath, makeSwitches.build().map { MkParsedArg(it) },
      additionalEnvironment, usePty
  ).withCharset(standardStreamsCharset)

  CPPBuildUtil.setAdditionalBuildEnvironment(cmd)

  // Logs the extra environment together with the full command line.
  LOGGER.info("$additionalEnvironment Running make: \"${cmd.commandLineString}\"")
  return environment.hostMachine.createProcess(cmd, colored, usePty, true, splitLines)
    .also {
      ProcessTerminatedListener.attach(it, project)
    }
}
