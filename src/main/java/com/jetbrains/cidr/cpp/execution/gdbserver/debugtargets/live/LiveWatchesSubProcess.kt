/*
 * Runs a second GDB-driven debug process that connects to the same target for live watches, with
 * its lifetime tied to a parent process. Its run parameters come from subProcessRunParameters. On
 * construction it hangs its disposables under the parent's and registers a hook that sends "exit"
 * to the debugger when the parent's process disposable is disposed. sessionInitialized queues a
 * startup command that starts the target, and doLoadTarget loads the remote target using the given
 * connection commands.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets.live

import com.intellij.execution.ExecutionFinishedException
import com.intellij.execution.filters.TextConsoleBuilder
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Disposer
import com.intellij.util.ExceptionUtil
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets.DebugTargetData
import com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets.DebugTargetProcess
import com.jetbrains.cidr.execution.RunParameters
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.backend.gdb.GDBDriver
import java.util.concurrent.TimeUnit

class LiveWatchesSubProcess(
  parameters: RunParameters,
  session: XDebugSession,
  consoleBuilder: TextConsoleBuilder,
  private val debugTargetData: DebugTargetData,
  private val connectionCommands: List<String>,
  parentProcess: DebugTargetProcess,
) : CidrDebugProcess(subProcessRunParameters(parameters), session, consoleBuilder) {

  init {
    // Disposing the parent's process and UI disposables disposes this process's disposables too;
    // the console is disposed together with the UI disposable.
    Disposer.register(parentProcess.processDisposable, processDisposable)
    Disposer.register(parentProcess.uiDisposable, uiDisposable)
    Disposer.register(uiDisposable, myConsole)
    // On parent disposal, an "exit" interpreter command is posted, and the caller blocks for up to
    // 10 seconds for it to finish.
    Disposer.register(parentProcess.processDisposable) {
      try {
        postCommand(CidrDebugProcess.VoidDebuggerCommand { driver: DebuggerDriver ->
          driver.executeInterpreterCommand(-1, -1, "exit")
          return@VoidDebuggerCommand
        }).orTimeout(10, TimeUnit.SECONDS).join()
      }
      catch (e: Throwable) {
        // Failures caused by ExecutionFinishedException are ignored; any other failure, including
        // the timeout, is logged as a warning.
        if (!ExceptionUtil.causedBy(e, ExecutionFinishedException::class.java)) {
          val log = Logger.getInstance(LiveWatchesSubProcess::class.java)
          log.warn(e)
        }
      }
    }
  }

  override fun sessionInitialized() {
    super.postCommand(CidrDebugProcess.DebuggerStartupCommand { driver: DebuggerDriver ->
      if (myState != CidrDebugProcess.State.STARTED) {
        return@DebuggerStartupCommand
      }

      doStartTarget(inferior)
      return@DebuggerStartupCommand
    })
  }

  override fun doLoadTarget(driver: DebuggerDriver): DebuggerDriver.Inferior {
    // The driver must be a GDBDriver; any other driver throws a ClassCastException.
    val driver = driver as GDBDriver
    // Loads the same binary as the main target under its name with a "#live" suffix, connecting
    // through the given commands.
    return driver.loadForRemote(connectionCommands, debugTargetData.name + "#live", debugTargetData.binaryFile, null, listOf(), false)
  }
}
