package com.jetbrains.cidr.execution.debugger.backend.dap

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.PtyCommandLine
import com.intellij.execution.process.KillableProcessHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.util.Key
import com.intellij.util.io.BaseOutputReader
import com.jetbrains.cidr.execution.debugger.CidrDebuggerLog
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import java.io.IOException
import java.io.InterruptedIOException
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.WrongMethodTypeException
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicReferenceArray
import org.eclipse.lsp4j.debug.OutputEventArguments
import org.eclipse.lsp4j.debug.ProgressEndEventArguments
import org.eclipse.lsp4j.debug.ProgressStartEventArguments
import org.eclipse.lsp4j.debug.ProgressUpdateEventArguments
import org.eclipse.lsp4j.debug.RunInTerminalRequestArguments
import org.eclipse.lsp4j.debug.RunInTerminalResponse
import org.eclipse.lsp4j.debug.ThreadsResponse
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
open class DapDriver : DebuggerDriver {

  /** Receives events and reverse requests from the debug adapter and forwards them to the driver. */
  internal class MyDapClient(private val driver: DapDriver, private val noDirectUseThreadsState: ThreadsState) : IDebugProtocolClient {
    override fun output(args: OutputEventArguments) {
      when (val category = args.category) {
        "stderr" -> driver.handleTargetOutput(args.output, ProcessOutputTypes.STDERR)
        "stdout" -> driver.handleTargetOutput(args.output, ProcessOutputTypes.STDOUT)
        "console" -> driver.handleDebuggerOutput(args.output, ProcessOutputTypes.STDOUT)
        "important" -> driver.myHandler.handleNotification(args.output, NotificationType.INFO)
        "telemetry" -> driver.thisLogger().trace(args.output)
        else -> driver.thisLogger().debug("Unknown output category '$category': ${args.output}")
      }
    }

    override fun progressStart(args: ProgressStartEventArguments) { /* not implemented */ }
    override fun progressUpdate(args: ProgressUpdateEventArguments) { /* not implemented */ }
    override fun progressEnd(args: ProgressEndEventArguments) { /* not implemented */ }

    override fun runInTerminal(args: RunInTerminalRequestArguments): CompletableFuture<RunInTerminalResponse> {
      var consolePipedStream: PipedInputStream? = null
      try {
        val commandLine = PtyCommandLine(args.args.toList())
        // Console mode is turned off only when terminal emulation is both requested and supported.
        if (driver.configuration.emulateTerminal() && driver.configuration.supportsTerminalEmulation())
          commandLine.withConsoleMode(false)
        commandLine.withWorkingDirectory(Path.of(args.cwd))
        commandLine.withEnvironment(args.env)
        // NONE means the inferior sees only args.env, nothing inherited from the IDE.
        commandLine.withParentEnvironmentType(GeneralCommandLine.ParentEnvironmentType.NONE)

        val processHandler = object : KillableProcessHandler(commandLine) {
          override fun readerOptions(): BaseOutputReader.Options = BaseOutputReader.Options.forTerminalPtyProcess()
        }
        // Stop the inferior together with the debug adapter process
        driver.processHandler.addProcessListener(object : ProcessListener {
          override fun processTerminated(event: ProcessEvent) {
            processHandler.destroyProcess()
          }
        })
        processHandler.addProcessListener(object : ProcessListener {
          override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
            driver.handleTargetOutput(event.text, outputType)
          }
        })
        val pipeSize = 4096
        val stdinBuffer = PipedInputStream(pipeSize)
        consolePipedStream = stdinBuffer
        // Console input written to myInferiorStdin arrives here, at most 4096 bytes at a time
        // before the writer blocks.
        stdinBuffer.connect(driver.myInferiorStdin as PipedOutputStream)
        // Pump console input into the inferior's stdin
        driver.inferiorInputReaderExecutor.submit {
          val buf = ByteArray(pipeSize)
          try {
            while (true) {
              val read = try {
                stdinBuffer.read(buf)
              }
              catch (e: IOException) {
                // An interrupt ends the pump quietly; other read failures are logged first.
                when (e) {
                  is InterruptedIOException -> {}
                  else -> CidrDebuggerLog.LOG.warn("Failed to read console input", e)
                }
                break
              }
              val n = read
              // -1 means the writing end was closed, which ends the pump.
              if (n == -1) break
              try {
                processHandler.processInput.write(buf, 0, n)
                processHandler.processInput.flush()
              }
              catch (e: IOException) {
                when (e) {
                  is InterruptedIOException -> {}
                  else -> CidrDebuggerLog.LOG.warn("Failed to write console input to inferior", e)
                }
                break
              }
            }
          }
          finally {
            // Closing the reading end makes later writes to myInferiorStdin fail instead of
            // blocking forever.
            stdinBuffer.close()
          }
        }
        processHandler.startNotify()
        val pid = processHandler.process.pid()
        return CompletableFuture.completedFuture(RunInTerminalResponse().also {
          // The response carries an Int, so the Long pid is narrowed.
          it.processId = pid.toInt()
        })
      }
      catch (e: Exception) {
        // On failure the pipe is closed, the target is reported as terminated, and a response
        // without a processId is still returned.
        consolePipedStream?.close()
        CidrDebuggerLog.LOG.warn("Failed to handle runInTerminal request", e)
        driver.myHandler.handleNotification(CidrDapBundle.message("error.failed.to.run.in.terminal"), NotificationType.ERROR)
        driver.myHandler.handleTargetTerminated(ExitStatus.UNKNOWN)
        return CompletableFuture.completedFuture(RunInTerminalResponse())
      }
    }

    private fun actualizeThreads(response: ThreadsResponse) {
      synchronized(noDirectUseThreadsState) {
        syncThreads(noDirectUseThreadsState, response.threads)
      }
    }
  }

  /** Caches the results of bootstrap method linkage per cell. */
  private class Linkage(private val value: Any?, private val error: LinkageError?) {
    /**
     * A stored error is rethrown on every call, not only the first.
     */
    fun getOrRethrow(): Any? {
      if (error != null) throw error
      return value
    }

    companion object {
      val cells: AtomicReferenceArray<Linkage?> = AtomicReferenceArray(3)

      fun failure(thrown: ReflectiveOperationException): LinkageError {
        // A LinkageError cause is returned as is rather than wrapped again.
        if (thrown.cause is LinkageError) return thrown.cause as LinkageError

        // Exceptions without a specific mapping fall back to IncompatibleClassChangeError.
        var error: LinkageError = IncompatibleClassChangeError(thrown.message)
        if (thrown is IllegalAccessException) error = IllegalAccessError(thrown.message)
        if (thrown is NoSuchMethodException) error = NoSuchMethodError(thrown.message)
        if (thrown is NoSuchFieldException) error = NoSuchFieldError(thrown.message)
        // The original cause is kept when present, otherwise the reflective exception itself.
        error.initCause(if (thrown.cause != null) thrown.cause else thrown)
        return error
      }

      fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
        try {
          if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) throw BootstrapMethodError()
          // The result is passed through an identity handle of the type in arguments[2], so a
          // value of another type fails here and is wrapped as a BootstrapMethodError.
          return MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
        }
        catch (outer: Error) {
          throw outer
        }
        catch (thrown: Throwable) {
          throw BootstrapMethodError(thrown)
        }
      }

      fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any {
        try {
          val callSite = bootstrap.invokeWithArguments(*arguments) as? CallSite ?: throw ClassCastException()
          // The call site's target type must equal the requested type in arguments[2].
          if (callSite.target.type() != arguments[2]) throw WrongMethodTypeException()
          return callSite
        }
        catch (outer: Error) {
          throw outer
        }
        catch (thrown: Throwable) {
          throw BootstrapMethodError(thrown)
        }
      }

      fun keep(cell: Int, value: Any?, error: LinkageError?): Linkage? {
        // Only the first linkage stored in a cell is kept; a racing caller gets that stored value
        // back instead of its own, so all callers agree.
        cells.compareAndSet(cell, null, Linkage(value, error))
        return cells.get(cell)
      }

      /**
       * This never returns; the return type lets callers write "throw pass(e)".
       */
      fun pass(thrown: Throwable): RuntimeException = throw thrown
    }
  }
}
