package com.jetbrains.cidr.execution.debugger.backend.dap

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener

/**
 * Handles the debug server process ending: it closes any open connection, shuts down the executor,
 * completes both termination futures, and only then passes the exit code to the driver.
 */
internal class DapDriverProcessListener(private val driver: DapDriver) : ProcessListener {

  override fun processTerminated(event: ProcessEvent) {
    val exitCode: Int = event.exitCode
    driver.connection?.close()

    driver.executor.shutdown()

    driver.serverTerminated.complete(Unit)
    driver.debuggingTerminated.complete(Unit)

    driver.handleExited(exitCode)
  }
}
