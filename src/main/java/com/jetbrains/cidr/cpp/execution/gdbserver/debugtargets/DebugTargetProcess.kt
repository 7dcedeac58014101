/*
 * Runs a remote GDB debug session for a debug target. Loading goes through GDBDriver.loadForRemote
 * with the prepared connection script, the binary and the target name. Disconnecting always
 * detaches rather than destroying, and in REMOTE mode it then asks the server to shut down. Usage
 * data is reported when stop is called, but only if the secondary constructor supplied it.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.execution.ExecutionException
import com.intellij.execution.filters.ConsoleFilterProvider
import com.intellij.execution.filters.Filter
import com.intellij.openapi.project.Project
import com.intellij.execution.filters.TextConsoleBuilder
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.cidr.cpp.execution.gdbserver.ConnectionMode
import com.jetbrains.cidr.execution.RunParameters
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.backend.gdb.GDBDriver

open class DebugTargetProcess
(
  parameters: RunParameters,
  session: XDebugSession,
  consoleBuilder: TextConsoleBuilder,
  backendConsoleFilterProvider: ConsoleFilterProvider,
  emulateTerminal: Boolean,
  private val debugTargetData: DebugTargetData
) : CidrDebugProcess(parameters, session, consoleBuilder, backendConsoleFilterProvider, emulateTerminal) {
  // Stays null when the primary constructor is used, and then stop reports nothing.
  private var fusData: ProcessFusData? = null

  constructor(
    parameters: RunParameters,
    session: XDebugSession,
    consoleBuilder: TextConsoleBuilder,
    backendConsoleFilterProvider: (Project) -> Array<Filter>,
    emulateTerminal: Boolean,
    debugTargetData: DebugTargetData,
    fusData: ProcessFusData,
  ) : this(parameters, session, consoleBuilder, ConsoleFilterProvider(backendConsoleFilterProvider), emulateTerminal, debugTargetData) {
    this.fusData = fusData
  }

  override fun stop() {
    super.stop()
    fusData?.finished()
  }

  @Throws(ExecutionException::class)
  override fun doLoadTarget(driver: DebuggerDriver): DebuggerDriver.Inferior {
    // This assumes a GDB driver, so any other driver fails the cast.
    return (driver as GDBDriver).loadForRemote(
      debugTargetData.connectionScript,
      debugTargetData.binaryFile,
      null, emptyList(),
      debugTargetData.name
    )
  }

  override fun doDisconnectTarget(inferior: DebuggerDriver.Inferior, shouldDestroy: Boolean) {
    try {
      // The caller's shouldDestroy is ignored, and the target is always disconnected without being
      // destroyed.
      super.doDisconnectTarget(inferior, false)
    }
    finally {
      // The shutdown is sent in finally, so it runs even if the disconnect throws. It is sent only
      // in REMOTE mode, and it is skipped when the driver is not a GDBDriver.
      if (debugTargetData.connectionMode == ConnectionMode.REMOTE) {
        (inferior.driver as? GDBDriver)?.interruptAndExecuteConsole("monitor shutdown")
      }
    }
  }

  override fun isDetachDefault(): Boolean = true
}
