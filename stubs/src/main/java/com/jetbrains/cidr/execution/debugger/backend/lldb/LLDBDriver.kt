// Stand-in for the debugger back end's LLDBDriver (the LLDB engine, which would outgrow all its callers): the scripts LLDB is told to load for stepping.
package com.jetbrains.cidr.execution.debugger.backend.lldb

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.jetbrains.cidr.execution.Installer
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.backend.lldb.formatters.LLDBNatvisLoader
import com.jetbrains.cidr.execution.debugger.formatters.natvis.NatvisLoader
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

  /** Feeds natvis files to this driver. */
  open val natvisLoader: NatvisLoader get() = LLDBNatvisLoader

  /** Whether the natvis renderers are set up in this driver. */
  var isNatvisEnabled: Boolean = false
    private set

  fun setNatvisEnabled(enabled: Boolean) {
    isNatvisEnabled = enabled
  }

  /** Runs an LLDB command in [context]; its output is the interpreter's. */
  @Throws(ExecutionException::class)
  open fun executeDebuggerCommand(context: DebuggerCommandContext, command: String): String =
    executeInterpreterCommand(context.threadId, context.frameIndex, command)

  /** Runs an LLDB command in [context] and keeps its output and error text apart. */
  open fun executeDebuggerCommandWithOutput(context: DebuggerCommandContext, command: String): CommandOutput =
    try {
      CommandOutput(executeDebuggerCommand(context, command), "")
    }
    catch (e: Exception) {
      CommandOutput("", e.message ?: e.toString())
    }

  /** What an LLDB command printed to its output and to its error stream. */
  class CommandOutput(val output: String, val error: String)

  private fun debugServerOf(commandLine: GeneralCommandLine): String =
    commandLine.getUserData(DEBUGSERVER_SOCKET) ?: throw ExecutionException("No debug server was started for " + commandLine.exePath)
}
