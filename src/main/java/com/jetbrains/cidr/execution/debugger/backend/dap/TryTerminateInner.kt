/*
 * Asks the server to terminate without restart, suspending until the terminate request's future
 * completes.
 */
package com.jetbrains.cidr.execution.debugger.backend.dap

import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.debug.TerminateArguments

internal suspend fun DapDriver.tryTerminateInner(): Void? {
  return server.terminate(
    TerminateArguments().also { arguments ->
      arguments.restart = false
    }
  ).await()
}
