/*
 * Builds the ProcessListener objects used for a make run. captureOutput splits make's stdout and
 * stderr into lines for two channels and completes an exit-code deferred. The extension functions
 * stack extra listeners on top of one through alsoTell, which hands each event to the first
 * listener and then to the added one. The added listeners log the start and end, pass raw output
 * chunks to a callback, or copy the output to a log file.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.processListeners

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutputType
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Key
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.SendChannel
import java.io.IOException
import java.io.Writer
import java.nio.charset.Charset
import java.nio.file.Files

private val LOG = Logger.getInstance("#com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.processListeners")

/**
 * Sends make's standard output and error to the channels line by line (without the line ends), and completes
 * [exitCode] when make ends.
 */
fun captureOutput(makeOutput: SendChannel<String>, makeError: SendChannel<String>, exitCode: CompletableDeferred<Int>): ProcessListener =
  object : ProcessListener {
    // Holds the text that arrived after the last line end, one buffer per stream, until a later
    // chunk ends the line or the process ends; both buffers are guarded by this listener's lock.
    private val pendingOutput = StringBuilder()
    private val pendingError = StringBuilder()

    // Output of any other kind, such as system messages, is dropped.
    override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
      val text = event.text ?: return
      when {
        ProcessOutputType.isStdout(outputType) -> send(text, pendingOutput, makeOutput)
        ProcessOutputType.isStderr(outputType) -> send(text, pendingError, makeError)
      }
    }

    // The unfinished last line of each stream is sent before the exit code is completed, so
    // whoever waits on exitCode finds every line already offered to the channels.
    override fun processTerminated(event: ProcessEvent) {
      synchronized(this) {
        if (pendingOutput.isNotEmpty()) makeOutput.trySend(pendingOutput.toString())
        if (pendingError.isNotEmpty()) makeError.trySend(pendingError.toString())
      }
      exitCode.complete(event.exitCode)
    }

    // Example: the chunk "a\nb" sends "a" and keeps "b"; a next chunk "c\r\n" sends "bc" with the
    // carriage return removed. trySend does not suspend, so this callback never waits on a
    // channel.
    private fun send(text: String, pending: StringBuilder, channel: SendChannel<String>) = synchronized(this) {
      pending.append(text)
      var lineEnd = pending.indexOf("\n")
      while (lineEnd >= 0) {
        channel.trySend(pending.substring(0, lineEnd).removeSuffix("\r"))
        pending.delete(0, lineEnd + 1)
        lineEnd = pending.indexOf("\n")
      }
    }
  }

/** Also logs when the process starts and ends. */
fun ProcessListener.logStartStop(commandLine: String, clazz: Class<*>): ProcessListener =
  alsoTell(object : ProcessListener {
    // Runs after the wrapped listener's startNotified, since alsoTell calls that one first.
    override fun startNotified(event: ProcessEvent) {
      LOG.info("${clazz.simpleName}: started $commandLine")
    }

    override fun processTerminated(event: ProcessEvent) {
      LOG.info("${clazz.simpleName}: ended with exit code ${event.exitCode}: $commandLine")
    }
  })

/** Also hands every piece of output to [onOutput]. */
fun ProcessListener.withOutputListener(onOutput: (String, ProcessOutputType) -> Unit): ProcessListener =
  alsoTell(object : ProcessListener {
    // Keys that are not a ProcessOutputType are not passed on.
    override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
      val text = event.text ?: return
      if (outputType is ProcessOutputType) onOutput(text, outputType)
    }
  })

/**
 * Also writes make's output, in [charset], to `make-output.log` in the log directory, where it can be read after a
 * failed load; the file of the previous load is replaced.
 */
fun ProcessListener.logProcessOutputToFile(charset: Charset): ProcessListener =
  alsoTell(object : ProcessListener {
    // Stays null when the file could not be opened, and again after the process ends, which turns
    // later writes into no-ops.
    private var writer: Writer? = null

    override fun startNotified(event: ProcessEvent) {
      writer = try {
        Files.createDirectories(PathManager.getLogDir())
        // Opening with the default options creates the file or truncates an existing one.
        Files.newBufferedWriter(PathManager.getLogDir().resolve("make-output.log"), charset)
      }
      catch (e: IOException) {
        LOG.warn("Cannot write the output of make to the log directory", e)
        null
      }
    }

    override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
      if (!ProcessOutputType.isStdout(outputType) && !ProcessOutputType.isStderr(outputType)) return
      // A null text returns from onTextAvailable without writing; the lock keeps writes apart from
      // the close in processTerminated.
      synchronized(this) { writer?.write(event.text ?: return) }
    }

    override fun processTerminated(event: ProcessEvent) = synchronized(this) {
      writer?.close()
      writer = null
    }
  })

/**
 * Only these four callbacks are forwarded, each to this listener first and then to other; chained
 * calls nest, so the innermost listener hears each forwarded event first.
 */
private fun ProcessListener.alsoTell(other: ProcessListener): ProcessListener {
  val first = this
  return object : ProcessListener {
    override fun startNotified(event: ProcessEvent) {
      first.startNotified(event)
      other.startNotified(event)
    }

    override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
      first.onTextAvailable(event, outputType)
      other.onTextAvailable(event, outputType)
    }

    override fun processWillTerminate(event: ProcessEvent, willBeDestroyed: Boolean) {
      first.processWillTerminate(event, willBeDestroyed)
      other.processWillTerminate(event, willBeDestroyed)
    }

    override fun processTerminated(event: ProcessEvent) {
      first.processTerminated(event)
      other.processTerminated(event)
    }
  }
}
