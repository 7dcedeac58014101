package com.jetbrains.cidr.execution.debugger.backend.dap

import com.intellij.diagnostic.rethrowControlFlowException
import com.intellij.execution.ExecutionException
import com.intellij.execution.process.BaseProcessHandler
import com.intellij.openapi.diagnostic.isControlFlowException
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.ExceptionUtil
import com.intellij.util.PathUtil
import com.jetbrains.cidr.execution.debugger.CidrDebuggerLog
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.backend.LLThread
import com.jetbrains.cidr.execution.debugger.backend.dap.breakpoints.CidrDapSourceBreakpoint
import java.beans.Introspector
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withTimeout
import org.eclipse.lsp4j.debug.Breakpoint
import org.eclipse.lsp4j.debug.Capabilities
import org.eclipse.lsp4j.debug.DisconnectArguments
import org.eclipse.lsp4j.debug.StackFrame
import org.eclipse.lsp4j.debug.StackTraceResponse
import org.eclipse.lsp4j.debug.TerminateArguments
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
open class DapDriver : DebuggerDriver() {
  companion object {
    // Values present in the client capabilities take precedence over the backend ones
    internal fun mergeCapabilities(backendCapabilities: Capabilities, clientCapabilities: Capabilities): Capabilities {
      val result = Capabilities()
      val beanInfo = Introspector.getBeanInfo(Capabilities::class.java)

      for (propertyDescriptor in beanInfo.propertyDescriptors) {
        // Only properties with both a getter and a setter are copied; read-only bean properties
        // stay at their defaults in the result.
        val getter = propertyDescriptor.readMethod ?: continue
        val setter = propertyDescriptor.writeMethod ?: continue

        // A null client value falls back to the backend's value, so a client can override a
        // capability but never clear one the backend reports.
        setter.invoke(result, getter.invoke(clientCapabilities) ?: getter.invoke(backendCapabilities))
      }

      return result
    }
  }

  internal class MyDapClient(internal val driver: DapDriver) : IDebugProtocolClient

  @Volatile
  private var myLaunchRequestType: DapRequestType

  internal val myPathMapper: DapPathMapper

  // Retries the connection with a growing delay until the timeout expires or the server process dies
  private fun getDapTcpConnection(dapCommunication: DapCommunicationMethod.Tcp): DapConnection {
    val timeout = Registry.intValue("cidr.debugger.dap.tcp.connect.timeout.ms")
    val delayStep = java.time.Duration.ofMillis(100)
    var delay = delayStep
    var connectAttempt = 1

    val start = System.currentTimeMillis()
    var last: IOException? = null
    val address = InetAddress.getLoopbackAddress()

    // The deadline is checked only before each attempt, so the last sleep can run past it. Sleeps
    // grow by 100 ms per failure (100, 200, 300 ms…), giving four failed attempts within one
    // second.
    while (System.currentTimeMillis() - start < timeout) {
      try {
        CidrDebuggerLog.LOG.debug("Connect to DAP server $address:${dapCommunication.port}, attempt ${connectAttempt}")

        val socket = Socket(address, dapCommunication.port)
        CidrDebuggerLog.LOG.debug("Connected to DAP server $address:${dapCommunication.port}")

        val output = socket.getOutputStream()
        val input = socket.getInputStream()
        return object : DapConnection {
          override val outputStream: OutputStream = output
          override val inputStream: InputStream = input

          override fun close() {
            socket.close()
          }
        }
      }
      catch (e: IOException) {
        CidrDebuggerLog.LOG.debug(e.message ?: e.javaClass.name)

        last = e
        // A dead server process can never accept the connection, so this fails right away with its
        // exit code instead of waiting out the timeout.
        if (!processHandler.process.isAlive) {
          val process = processHandler.process
          val stdout = String(process.inputStream.readAllBytes()).trim()
          val stderr = String(process.errorStream.readAllBytes()).trim()
          val exitCode = process.exitValue()
          CidrDebuggerLog.LOG.debug("""
              DAP server process has terminated with exit code $exitCode
              stdout: $stdout
              stderr: $stderr
            """.trimIndent()
          )
          throw IOException("DAP server has terminated with exit code $exitCode")
        }
        Thread.sleep(delay.toMillis())
        delay = delay.plus(delayStep)
        connectAttempt++
      }
    }

    // The cause is null when no attempt ran, such as with a timeout of zero or less.
    throw IOException("Connection timeout", last)
  }

  internal val processHandler: BaseProcessHandler<*>
  internal val scope: CoroutineScope
  internal val serverTerminated: CompletableFuture<Unit>
  internal val debuggingTerminated: CompletableFuture<Unit>
  private val debuggeeExitStatus: AtomicReference<ExitStatus>
  internal val capabilities: MutableStateFlow<Capabilities>

  internal fun StackFrame.toLLFrame(pathMapper: DapPathMapper, level: Int): CidrDapFrame {
    val frameModuleName = getLoadedModule(moduleId)?.path?.let { PathUtil.getFileName(it) }

    if (source == null) {
      return CidrDapFrame(
        id,
        level,
        name,
        null,
        null,
        0,
        DapAddress(instructionPointerReference, addressQualifierSupport),
        null,
        false,
        false,
        frameModuleName,
        null
      )
    }
    else {
      return CidrDapFrame(
        id,
        level,
        name,
        getIdePath(source, pathMapper),
        null,
        line.fromDapLine(),
        DapAddress(instructionPointerReference, addressQualifierSupport),
        null,
        false,
        false,
        frameModuleName,
        null
      )
    }
  }

  override fun isDetachOnStop(): Boolean? = myLaunchRequestType == DapRequestType.ATTACH

  private fun getThreadAndFrame(thread: LLThread, level: Int, response: StackTraceResponse): Pair<LLThread, CidrDapFrame> {
    // Only the first frame of the response is used; an empty list fails the request.
    val stackFrame = response.stackFrames.firstOrNull() ?: throw ExecutionException(CidrDapBundle.message("error.stack.frame.is.invalid"))

    return thread to stackFrame.toLLFrame(myPathMapper, level)
  }

  private fun configure(breakpoint: CidrDapSourceBreakpoint, dapBreakpoint: Breakpoint) {
    val codepointId = breakpoint.codepointId

    if (codepointId != null) {
      // A null location becomes an empty list, which still replaces the breakpoint's current
      // locations. Breakpoints without a codepoint id are left untouched.
      val locations = listOfNotNull(getBreakpointLocation(codepointId, breakpoint, dapBreakpoint))

      handleBreakpointLocationsReplaced(dapBreakpoint.id, codepointId, locations)
    }
  }

  internal abstract inner class CidrDapInferior : Inferior() {
    open fun runLaunchAttachSequence(
      defaultStartErrorMessage: String,
      sendLaunchOrAttach: () -> CompletableFuture<Void>
    ) {
      try {
        submitAndWait { sendLaunchOrAttach().await() }
      } catch (e: Exception) {
        // Completing this on any failure keeps later waits on server termination from blocking and
        // makes destroyImpl skip the disconnect request.
        serverTerminated.complete(Unit)

        // Control-flow exceptions are logged without a stack trace and rethrown as they are, not
        // wrapped in ExecutionException.
        if (e.isControlFlowException()) {
          CidrDebuggerLog.LOG.warn("Inferior start failed")
          e.rethrowControlFlowException()
        }
        CidrDebuggerLog.LOG.warn("Inferior start failed", e)

        val responseError = ExceptionUtil.findCause(e, ResponseErrorException::class.java)?.getResponseError()
        // The adapter's own error text wins, then the exception message, then the caller's
        // default.
        val message = responseError?.getFormattedMessage() ?: e.message ?: defaultStartErrorMessage

        throw ExecutionException(message, e)
      }
    }

    fun sendInitialRequest(
      requestType: DapRequestType,
      options: Map<String, Any>,
      errorMessage: String,
    ) {
      when (requestType) {
        DapRequestType.LAUNCH -> runLaunchAttachSequence(errorMessage) {
          server.launch(options)
        }
        DapRequestType.ATTACH -> runLaunchAttachSequence(errorMessage) {
          server.attach(options)
        }
      }
    }

    override fun detachImpl() {
      try {
        // handleDetached runs once the disconnect response arrives, before waiting for the server
        // to exit.
        disconnect(false, this@DapDriver::handleDetached)
      } finally {
        // The scope is cancelled even when disconnect throws.
        scope.cancel()
      }
    }

    override fun destroyImpl(): Boolean {
      try {
        // Terminate goes first so the debuggee can end gracefully; disconnect follows only if the
        // server is still running.
        tryTerminate()

        if (!serverTerminated.isDone) {
          // The debuggee is killed on disconnect only if no exit status has been recorded yet.
          disconnect(debuggeeExitStatus.get() == null)
        }
      } finally {
        scope.cancel()
      }

      return true
    }

    private fun awaitSoftly(future: CompletableFuture<Unit>, timeout: Duration, errorMessage: String) {
      try {
        submitAndWait { withTimeout(timeout) { future.await() } }
      } catch (e: Exception) {
        e.rethrowControlFlowException()

        // A failure is logged only if the future is still pending; errors after it completed are
        // ignored.
        if (!future.isDone) {
          CidrDebuggerLog.LOG.warn(errorMessage, e)
        }
      }
    }

    private fun waitForServerTerminated() {
      val timeout = Registry.intValue("cidr.debugger.dap.disconnect.timeout.ms", 1_000).milliseconds
      awaitSoftly(serverTerminated, timeout, "Error while waiting for debugger process termination")
    }

    private fun waitForDebuggingTerminated() {
      val timeout = Registry.intValue("cidr.debugger.dap.terminate.timeout.ms", 1_000).milliseconds
      awaitSoftly(debuggingTerminated, timeout, "Error while waiting for the end of debugging")
    }

    private fun tryTerminate() {
      // Terminate is sent only for launched sessions whose adapter reports the capability as
      // exactly true (null counts as unsupported) and that have not already ended.
      if (myLaunchRequestType != DapRequestType.LAUNCH) {
        return
      }
      if (capabilities.value.supportsTerminateRequest != true) {
        return
      }
      if (debuggingTerminated.isDone) {
        return
      }

      try {
        submitAndWait { server.terminate(TerminateArguments()).await() }
      } catch (e: Exception) {
        e.rethrowControlFlowException()

        CidrDebuggerLog.LOG.warn("The 'terminate' request failed", e)
        // A failed terminate skips the wait, and destroyImpl still disconnects.
        return
      }

      waitForDebuggingTerminated()
    }

    private fun disconnect(terminateDebuggee: Boolean, afterDisconnect: () -> Unit = {}) {
      try {
        submitAndWait {
          server.disconnect(DisconnectArguments().also { it.terminateDebuggee = terminateDebuggee }).await()
        }
        afterDisconnect()

        waitForServerTerminated()
      } catch (e: DebuggerCommandException) {
        throw ExecutionException(e.message, e)
      }
    }
  }
}
