package com.jetbrains.cidr.meson.instance

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.OSProcessUtil
import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.meson.bundle.MesonBundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import java.io.IOException
import java.io.InputStream
import java.nio.file.Path
import java.util.concurrent.CancellationException

/**
 * Runs meson in a toolchain's environment.
 */
object MesonRunner {
  class Parameters(
    val project: Project,
    val environment: CPPEnvironment,
    val workingDir: Path,
    val mesonExecutable: String,
    val command: MesonCommand,
  ) {
    /**
     * The meson command line, run in [workingDir] with the toolchain's environment; [executable] is the meson found.
     */
    fun createCommandLine(executable: String): GeneralCommandLine {
      val commandLine = GeneralCommandLine(listOf(executable) + command.arguments).withWorkingDirectory(workingDir)
      environment.prepare(commandLine, CidrToolEnvironment.PrepareFor.BUILD)
      return commandLine
    }
  }

  /**
   * How a meson run ended, and the pieces of its output on the way.
   */
  sealed class ProcessResult {
    object Success : ProcessResult()
    object ExecutableNotFound : ProcessResult()
    object ProcessNotStarted : ProcessResult()
    data class FailureCode(val code: Int) : ProcessResult()

    sealed class Output : ProcessResult()
    sealed class TextOutput(val text: String?) : Output() {
      override fun toString(): String = "${javaClass.simpleName}($text)"
    }
    class Stdout(text: String?) : TextOutput(text)
    class Stderr(text: String?) : TextOutput(text)
    /** What the runner itself reports: the command line, or why it did not start. */
    class System(text: String?) : TextOutput(text)
    object EOF : Output()
  }
}

/**
 * Starts meson in this scope; the channel gets its output line by line and is closed once meson has ended, the
 * deferred gives how it ended. Cancelling the scope kills the process.
 */
fun CoroutineScope.runMesonAsync(
  parameters: MesonRunner.Parameters,
): Pair<Deferred<MesonRunner.ProcessResult>, ReceiveChannel<MesonRunner.ProcessResult.Output>> {
  val output = Channel<MesonRunner.ProcessResult.Output>(Channel.UNLIMITED)
  val result = async(Dispatchers.IO) {
    try {
      runMeson(parameters, output)
    }
    finally {
      output.close()
    }
  }
  return result to output
}

private suspend fun runMeson(parameters: MesonRunner.Parameters,
                             output: SendChannel<MesonRunner.ProcessResult.Output>): MesonRunner.ProcessResult {
  val executable = parameters.environment.resolveEnvPathToLocalExecutable(parameters.workingDir, parameters.mesonExecutable)
  if (!executable.isResolvedToExecutable) {
    output.send(MesonRunner.ProcessResult.System(MesonBundle.message("resolver.meson.not.found") + "\n"))
    return MesonRunner.ProcessResult.ExecutableNotFound
  }
  val process = try {
    val commandLine = parameters.createCommandLine(executable.path)
    output.send(MesonRunner.ProcessResult.System(commandLine.commandLineString + "\n"))
    commandLine.createProcess()
  }
  catch (e: ExecutionException) {
    output.send(MesonRunner.ProcessResult.System(e.message + "\n"))
    return MesonRunner.ProcessResult.ProcessNotStarted
  }
  val exitCode = coroutineScope {
    launch(Dispatchers.IO) { process.inputStream.sendLines(output) { MesonRunner.ProcessResult.Stdout(it) } }
    launch(Dispatchers.IO) { process.errorStream.sendLines(output) { MesonRunner.ProcessResult.Stderr(it) } }
    try {
      runInterruptible { process.waitFor() }
    }
    catch (e: CancellationException) {
      // Ending the process and all it started, whatever it starts meanwhile, ends their streams, and with them the readers above.
      OSProcessUtil.killProcessTree(process)
      throw e
    }
  }
  output.send(MesonRunner.ProcessResult.EOF)
  return if (exitCode == 0) MesonRunner.ProcessResult.Success else MesonRunner.ProcessResult.FailureCode(exitCode)
}

private suspend fun InputStream.sendLines(output: SendChannel<MesonRunner.ProcessResult.Output>,
                                          wrap: (String) -> MesonRunner.ProcessResult.Output) {
  try {
    bufferedReader().useLines { lines -> lines.forEach { output.send(wrap(it + "\n")) } }
  }
  catch (e: IOException) {
    // the kill of a cancelled run closes the streams: the reader ends as cancelled, not with the closed stream's error
    currentCoroutineContext().ensureActive()
    throw e
  }
}

/**
 * Meson as a process of the toolchain's host, for a console to show; fails when the meson executable is not found.
 */
@Throws(ExecutionException::class)
fun MesonRunner.Parameters.createProcessHandler(): ProcessHandler {
  val executable = environment.resolveEnvPathToLocalExecutable(workingDir, mesonExecutable)
  if (!executable.isResolvedToExecutable) throw ExecutionException(MesonBundle.message("resolver.meson.not.found"))
  return environment.hostMachine.createProcess(createCommandLine(executable.path), true, false)
}
