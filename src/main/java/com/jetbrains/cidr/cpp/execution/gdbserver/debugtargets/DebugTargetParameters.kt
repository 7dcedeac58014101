/*
 * Describes the settings of one debug target that DebugTargetLauncher reads to configure GDB and
 * build the connection script, together with a hook for extra console actions.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.execution.CommonProgramRunConfigurationParameters
import com.intellij.execution.configurations.CommandLineState
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ExecutionConsole
import com.intellij.openapi.actionSystem.AnAction
import com.jetbrains.cidr.cpp.execution.gdbserver.ConnectionMode
import com.jetbrains.cidr.cpp.execution.debugger.embedded.DownloadType
import com.jetbrains.cidr.cpp.execution.remote.DebuggerData

interface DebugTargetParameters : CommonProgramRunConfigurationParameters {
  var name: String
  val uniqueID: Int
  var isConsoleEnabled: Boolean
  var serverExecutable: String

  var connectionMode: ConnectionMode
  /**
   * Used only in CUSTOM_SCRIPT mode, where each line is sent to GDB as an escaped console command.
   */
  var customScript: String

  /**
   * A blank value keeps the driver's default working directory.
   */
  var debuggerWorkingDir: String
  var debuggerEnvVars: Map<String, String>
  var isDebuggerEnvPassParent: Boolean

  var isGdbserverEnable: Boolean
  var consolePort: Int
  /**
   * Appended to "-target-select remote" or "-target-select extended-remote".
   */
  var gdbRemoteString: String
  var environmentFile: String?
  var downloadType: DownloadType
  var warmUpMs: Int

  /**
   * Added to the connection script when either reset flag applies.
   */
  var resetCommand: String
  var debuggerData: DebuggerData
  /**
   * Takes effect only when a download happens. isResetAfterLoad applies whether or not a download
   * happens.
   */
  var isResetBeforeLoad: Boolean
  var isResetAfterLoad: Boolean

  fun collectAdditionalActions(state: CommandLineState, processHandler: ProcessHandler, console: ExecutionConsole, actions: MutableList<in AnAction>)
}
