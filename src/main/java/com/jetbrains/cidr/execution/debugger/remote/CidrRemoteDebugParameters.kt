package com.jetbrains.cidr.execution.debugger.remote

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.ide.macro.MacroManager
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.execution.RunParameters
import com.jetbrains.cidr.execution.TrivialRunParameters
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriverConfiguration

/**
 * What a remote GDB session connects with: the target remote command, the symbol file and sysroot
 * (empty when not set), the mappings of remote source paths to local ones, and the commands run
 * after connecting (such as a download to the target).
 */
data class CidrRemoteDebugParameters(
  val remoteCommand: String = "",
  val symbolFile: String = "",
  val sysroot: String = "",
  val pathMappings: List<CidrRemotePathMapping> = emptyList(),
  val additionalCommands: List<String> = emptyList()
) {
  /** The settings with the project's macros ($ProjectFileDir$ and the like) expanded. */
  fun expandRemoteCommand(project: Project): String = expand(remoteCommand, project)
  fun expandSymbolFile(project: Project): String = expand(symbolFile, project)
  fun expandSysroot(project: Project): String = expand(sysroot, project)

  /** The mappings as the debugger driver takes them: from the remote path to the local one. */
  fun driverPathMapping(): List<DebuggerDriver.PathMapping> = pathMappings.map { DebuggerDriver.PathMapping(it.remote, it.local) }

  private fun expand(text: String, project: Project): String =
    MacroManager.getInstance().expandSilentMacros(text, false, SimpleDataContext.getProjectContext(project)) ?: text
}

/** A remote session launches nothing itself: the driver configuration with an empty command line. */
fun createParams(driverConfiguration: DebuggerDriverConfiguration): RunParameters =
  TrivialRunParameters(driverConfiguration, GeneralCommandLine())
