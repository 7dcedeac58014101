// Stand-in for the debugger back end's LLDBDriver (the LLDB engine, which would outgrow all its callers): the scripts LLDB is told to load for stepping.
package com.jetbrains.cidr.execution.debugger.backend.lldb

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.jetbrains.cidr.execution.Installer
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import java.io.File

abstract class LLDBDriver(handler: DebuggerDriver.Handler) : DebuggerDriver(handler) {
  var autorunScriptName: String? = null
  var stepIntoClassName: String? = null
  var stepOverClassName: String? = null
  var stepOutClassName: String? = null

  /** Launches the installed app through the debug server whose socket the installer left on the command line. */
  @Throws(ExecutionException::class)
  open fun loadForRemoteLaunch(installer: Installer, architectureId: String?, installedCommandLine: GeneralCommandLine,
                               sysroot: File?, pathMappings: List<PathMapping>): Inferior =
    loadForRemote(debugServerOf(installedCommandLine), installer.executableFile, sysroot, pathMappings)

  /** Attaches to the process pid through the debug server whose socket the installer left on the command line. */
  @Throws(ExecutionException::class)
  open fun loadForRemoteAttach(bundleOrExecutablePath: String, architectureId: String?, installedCommandLine: GeneralCommandLine, pid: Int,
                               sysroot: File?, pathMappings: List<PathMapping>, execSearchPaths: String?): Inferior =
    loadForRemote(debugServerOf(installedCommandLine), File(bundleOrExecutablePath), sysroot, pathMappings)

  private fun debugServerOf(commandLine: GeneralCommandLine): String =
    commandLine.getUserData(DEBUGSERVER_SOCKET) ?: throw ExecutionException("No debug server was started for " + commandLine.exePath)
}
