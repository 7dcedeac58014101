/*
 * Suspends until the server listener future completes, then destroys the process; a null argument
 * throws NullPointerException.
 */
package com.jetbrains.cidr.execution.debugger.backend.dap

import com.intellij.util.io.await
import java.util.concurrent.Future

/**
 * Waits for server to terminate first.
 */
internal suspend fun DapDriver.destroyProcessAfter(serverListenerTerminated: Future<Void>?) {
  serverListenerTerminated!!.await()
  processHandler.destroyProcess()
}
