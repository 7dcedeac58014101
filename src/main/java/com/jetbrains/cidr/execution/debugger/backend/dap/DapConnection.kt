package com.jetbrains.cidr.execution.debugger.backend.dap

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.jetbrains.cidr.execution.debugger.CidrDebuggerLog
import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.debug.DebugLauncher
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.concurrent.Future

/**
 * The two streams of a debug adapter connection: what the adapter sends ([inputStream]) and where requests go
 * ([outputStream]).
 */
interface DapConnection : Closeable {
  val outputStream: OutputStream
  val inputStream: InputStream

  override fun close()
}

/**
 * A connection over the adapter process's stdio: responses arrive through the pipe the process listener fills, requests
 * go to the process's stdin.
 */
internal fun stdioConnection(responses: PipedInputStream, responsesSink: PipedOutputStream, requests: OutputStream): DapConnection {
  return object : DapConnection {
    override val outputStream: OutputStream = requests
    override val inputStream: InputStream = responses

    override fun close() {
      try {
        responsesSink.close()
      }
      finally {
        responses.close()
      }
    }
  }
}

/**
 * Feeds the adapter's stdout into [responsesSink]; the pipe is closed when the adapter ends, which ends the reader.
 */
internal fun stdioProcessListener(responsesSink: PipedOutputStream): ProcessListener = object : ProcessListener {
  override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
    if (outputType != ProcessOutputTypes.STDOUT) return
    try {
      responsesSink.write(event.text.toByteArray(Charsets.UTF_8))
      responsesSink.flush()
    }
    catch (e: IOException) {
      CidrDebuggerLog.LOG.debug("Failed to pass DAP server output", e)
    }
  }

  override fun processTerminated(event: ProcessEvent) {
    try {
      responsesSink.close()
    }
    catch (_: IOException) {
    }
  }
}

/**
 * Builds the JSON-RPC launcher for the Debug Adapter Protocol.
 */
internal class CidrDebugLauncherBuilder : DebugLauncher.Builder<IDebugProtocolServer>()

/**
 * Waits until the message reader stops (the adapter closed its output), then marks the server as terminated and ends
 * the adapter process.
 */
internal class DapServerListenerJob(private val serverListenerTerminated: Future<*>, private val driver: DapDriver) {
  suspend fun run() {
    try {
      @Suppress("UNCHECKED_CAST")
      driver.destroyProcessAfter(serverListenerTerminated as Future<Void>)
    }
    finally {
      driver.serverTerminated.complete(Unit)
    }
  }
}

/**
 * The project-level scope the DAP drivers of a project run their work in; it ends with the project.
 */
@Service(Service.Level.PROJECT)
internal class CidrDapScopeProvider(private val scope: CoroutineScope) {
  companion object {
    fun getScope(project: Project): CoroutineScope = project.service<CidrDapScopeProvider>().scope
  }
}
