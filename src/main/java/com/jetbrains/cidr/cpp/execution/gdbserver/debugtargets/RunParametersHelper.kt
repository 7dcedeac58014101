package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.execution.configuration.EnvironmentVariablesData
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.util.ProgramParametersConfigurator
import com.intellij.openapi.project.Project
import com.intellij.util.text.nullize

/**
 * How a GDB server is run: its executable, argument string, working directory and environment, as
 * typed; the command line is built with the project's path macros expanded.
 */
class RunParametersHelper(
  val project: Project,
  private val exePath: String,
  private val arguments: String,
  private val workDir: String?,
  private val env: EnvironmentVariablesData?,
) {
  fun expandedCommandLine(): GeneralCommandLine {
    val configurator = ProgramParametersConfigurator()
    val cmdLine = GeneralCommandLine()
      .withExePath(configurator.expandPathAndMacros(exePath, null, project) ?: exePath)
      .withParameters(ProgramParametersConfigurator.expandMacrosAndParseParameters(arguments))
    // A blank working directory is unset, leaving the command line's default directory.
    configurator.expandPathAndMacros(workDir.nullize(true), null, project)?.let { cmdLine.withWorkDirectory(it) }
    env?.configureCommandLine(cmdLine, true)
    return cmdLine
  }
}
