package com.jetbrains.cidr.execution.debugger

import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import kotlinx.coroutines.future.await

/**
 * Runs a command on the driver of [process] and hands back its result: the command is posted like any other, so
 * it waits for the driver and for the commands before it.
 */
class CidrDebuggerCommandExecutor(private val process: CidrDebugProcess) {
  /**
   * The result of [command]; what the command throws (e.g. a DebuggerCommandException) is thrown here.
   * A [uiUpdate] command is one whose result changes what the debugger views show.
   */
  suspend fun <T> executeCommand(uiUpdate: Boolean, command: (DebuggerDriver) -> T): T {
    var result: Result<T>? = null
    val posted = if (uiUpdate) CidrDebugProcess.DebuggerUIUpdateCommand { result = Result.success(command(it)) }
                 else CidrDebugProcess.DebuggerCommand { result = Result.success(command(it)) }
    process.postCommand(posted).await()
    return result!!.getOrThrow()
  }
}
