// Stand-in for the host profiler's SudoProcessHandler: runs a command with root rights (through sudo unless already root).
package com.intellij.profiler.sudo

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.OSProcessHandler

class SudoProcessHandler(commandLine: GeneralCommandLine) : OSProcessHandler(asRoot(commandLine)) {
  private companion object {
    fun asRoot(commandLine: GeneralCommandLine): GeneralCommandLine =
      if (System.getProperty("user.name") == "root") commandLine
      else GeneralCommandLine(listOf("sudo", "-n") + commandLine.getCommandLineList(null))
  }
}
