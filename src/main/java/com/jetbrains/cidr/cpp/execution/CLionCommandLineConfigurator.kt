package com.jetbrains.cidr.cpp.execution

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.execution.CidrCommandLineConfigurator
import com.jetbrains.cidr.execution.CidrProgramParameters
import java.nio.file.Path

/**
 * Puts the run parameters of a program built in a toolchain's environment on its command line. A program given no
 * working directory runs in the directory of its executable; the directory is named as the environment names paths.
 */
class CLionCommandLineConfigurator(
  private val runPath: Path,
  private val environment: CPPEnvironment,
  project: Project,
  parameters: CidrProgramParameters
) : CidrCommandLineConfigurator(project, parameters) {
  override fun configureCommandLine(cl: GeneralCommandLine) {
    super.configureCommandLine(cl)
    if (myParameters.workingDirectory.isNullOrBlank()) {
      runPath.parent?.let { cl.withWorkDirectory(environment.toEnvPath(it.toString())) }
    }
  }
}
