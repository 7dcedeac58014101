/*
 * Runs the user's pre-configure commands before a makefile project is resolved, and reports
 * whether they succeeded. The commands go into a temporary shell script whose writer depends on
 * the toolchain environment. Each script line is echoed to the stage listener, and the script then
 * runs in the build directory with the script-path prefixes stripped from its output. The call
 * blocks until an exit code arrives: a non-zero code, a process that never started, or an I/O
 * error is reported as a build issue and yields false. Cancellation exceptions propagate
 * unchanged, and any other throwable is reported and rethrown.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.preconfigure.impl

import com.intellij.execution.ExecutionException
import com.intellij.execution.process.BaseProcessHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutputType
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.encoding.EncodingManager
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.jetbrains.cidr.cpp.makefile.MakefileBundle
import com.jetbrains.cidr.cpp.makefile.io.MkEnvironmentAware.Companion.createProcess
import com.jetbrains.cidr.cpp.makefile.io.MkEnvironmentAwarePathMapper.Companion.asPathMapper
import com.jetbrains.cidr.cpp.makefile.io.isAncestorOf
import com.jetbrains.cidr.cpp.makefile.io.isSameFileAs
import com.jetbrains.cidr.cpp.makefile.io.useLines
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefilePipelineStageListener
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileResolverState
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.MkEnvironmentAwareProcessEnvironmentProvider
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.processListeners.filterOutput
import com.jetbrains.cidr.cpp.makefile.project.resolver.issues.asBuildIssueEvent
import com.jetbrains.cidr.cpp.makefile.project.resolver.preconfigure.api.MkProjectPreConfigurator
import com.jetbrains.cidr.cpp.makefile.project.resolver.preconfigure.messages.MkPreConfigureFailure
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

import kotlin.io.path.inputStream

/**
 * Pre-configures makefile projects by running user-defined commands.
 */
internal class MkDefaultProjectPreConfigurator : MkProjectPreConfigurator {
  /**
   * Runs pre-configure commands and waits for them to finish.
   */
  @RequiresBackgroundThread
  @Throws(CancellationException::class, ProcessCanceledException::class)
  override fun preConfigure(
    state: MakefileResolverState,
    stageListener: MakefilePipelineStageListener,
    cancellationDisposable: Disposable
  ): Boolean {
    try {
      val environment = state.environment

      // Write out commands to a temporary shell script, using a suitable encoding...
      val shellScriptCharset = EncodingManager.getInstance().defaultConsoleEncoding

      // The first matching branch wins, so MSVC or MinGW takes precedence over Cygwin, and Cygwin
      // over WSL.
      val shellScriptWriter = when {
        environment.isNativeWindows -> environment.createMsvcShellScriptWriter(shellScriptCharset)
        environment.isCygwin -> environment.createCygwinShellScriptWriter(shellScriptCharset)
        environment.toolSet.isWSL -> environment.createWslShellScriptWriter(shellScriptCharset)
        // Available also for Linux, macOS and other host machine platforms.
        else -> environment.createShellScriptWriter(shellScriptCharset)
      }

      // The script's verbosity follows the logger's debug level.
      val (shellScript, commandLine) = shellScriptWriter.writeAndReturnCommandLine(
          state.executionSettings.preConfigureCommands, verbose = LOGGER.isDebugEnabled
      )
      // The script is deleted in finally only after get() has returned or thrown, so it stays on
      // disk for the whole run and is removed on every exit path.
      try {
        // Lines are echoed as SYSTEM output before the process starts, so the commands appear
        // ahead of their own output.
        shellScript.inputStream().bufferedReader(shellScriptCharset).useLines { shellScriptLines ->
          // To preserve the output of all shell script lines...
          shellScriptLines.forEach {
            stageListener.onOutput("$it\n", ProcessOutputType.SYSTEM)
          }
        }

        // Matches the shell script path prefix (with an optional line number) in the shell's messages.
        val shellScriptPattern = Regex("\\Q$shellScript\\E(?:\\[\\d+])?:\\h*")
        // For example, "<script path>[3]: not found" becomes "not found". Because \Q...\E quotes
        // the path, regex metacharacters in it are matched literally.
        val outputFilter = { output: String, _: ProcessOutputType -> output.replace(shellScriptPattern, "") }

        val localProjectDirectory = state.projectPath
        // The build directory is resolved against the project path and normalized, so a relative
        // value containing ".." can end up outside the project.
        val localWorkDirectory = localProjectDirectory.resolve(state.executionSettings.buildDirectory).normalize()

        // A build directory outside the project is only logged; execution continues with it.
        if (!localProjectDirectory.isSameFileAs(localWorkDirectory) && !localProjectDirectory.isAncestorOf(localWorkDirectory)) {
          // One may try to shoot himself in the foot and point the "build dir" elsewhere...
          LOGGER.warn("Local build directory: $localWorkDirectory is not a sub-directory of the local project directory: $localProjectDirectory")
        }

        val pathMapper = environment.asPathMapper()
        val envWorkDirectory = pathMapper.toEnvPath(localWorkDirectory)
        LOGGER.info("Build directory within the target environment: $envWorkDirectory")

        // The directory is created inside the target environment before launch, so the process
        // starts in a directory that exists.
        pathMapper.createDirectories(envWorkDirectory)

        val futureExitCode = MkEnvironmentAwareProcessEnvironmentProvider.asProcessEnvironmentProvider(state, shellScriptCharset).execAsync(commandLine, localWorkDirectory,
          outputListener = (stageListener::onOutput).filterOutput(outputFilter))

        // Disposing the cancellation disposable cancels the future. This makes get() throw
        // CancellationException and triggers the process-tree kill in execAsync.
        Disposer.register(cancellationDisposable) {
          futureExitCode.cancel(true)
        }

        // This call blocks the background thread until the process terminates, fails to start, or
        // is cancelled.
        val exitCode = futureExitCode.get()

        // A null exit code comes only from execAsync when createProcess threw ExecutionException.
        if (exitCode == null || exitCode != 0) {
          val errorMessage = if (exitCode == null) {
            MakefileBundle.message("preconfigure.project.commands.not.started")
          } else {
            MakefileBundle.message("preconfigure.project.commands.finished", exitCode)
          }

          val e = MkPreConfigureFailure(errorMessage)
          stageListener.onEvent(e.asBuildIssueEvent("MAKEFILE_REPLACE_ID"))

          // The finally block still deletes the script before false is returned.
          return false
        }
      } finally {
        Files.delete(shellScript)
      }
    } catch (e: IOException) {
      // I/O failures, including those from writing, reading or deleting the script and from
      // creating directories, are turned into a reported failure and false instead of propagating.
      LOGGER.warn(e)
      val errorMessage = MakefileBundle.message("preconfigure.project.commands.io.error")
      val failure = MkPreConfigureFailure(errorMessage, e)
      stageListener.onEvent(failure.asBuildIssueEvent("MAKEFILE_REPLACE_ID"))

      return false
    } catch (e: CancellationException) {
      // Should be re-thrown before "Throwable" sink below.
      throw e
    } catch (e: ProcessCanceledException) {
      // Should be re-thrown before "Throwable" sink below.
      throw e
    } catch (e: Throwable) {
      // Unexpected errors are shown to the user as a build issue and then rethrown, so the caller
      // still sees them.
      val contextMessage = MakefileBundle.message("preconfigure.project.commands.unknown.error", e.toString())
      val failure = MkPreConfigureFailure(contextMessage, e)
      stageListener.onEvent(failure.asBuildIssueEvent("MAKEFILE_REPLACE_ID"))

      throw e
    }

    return true
  }

  companion object {
    private val LOGGER = Logger.getInstance(MkDefaultProjectPreConfigurator::class.java)

    /**
     * MSVC and MinGW share the native Windows script writer.
     */
    private val CPPEnvironment.isNativeWindows: Boolean
      get() = isMSVC || isMinGW

    /**
     * Starts the process with 'argv' and 'workDirectory'.
     *
     * 'outputListener' is notified with the chunks of output which can be eol-terminated or not!
     *
     * Output is decoded by charset provided by the receiver environment provider.
     */
    private fun MkEnvironmentAwareProcessEnvironmentProvider.execAsync(
        argv: List<MkParsedArg>,
        localWorkDirectory: Path,
        outputListener: (String, ProcessOutputType) -> Unit
    ): Future<Int?> {
      // The future is completed in one of three ways: null on a start failure, the exit code on
      // termination, or cancellation through the disposable. Only the first completion takes
      // effect.
      val futureExitCode = CompletableFuture<Int?>()

      val process: BaseProcessHandler<out Process> = try {
        createProcess(argv, localWorkDirectory)
      } catch (ee: ExecutionException) {
        // Mimic the compiler behaviour - print the whole message and "return non-zero" at the same time.
        LOGGER.warn(ee)
        // The failure text goes to the output listener, so the user sees why nothing ran.
        outputListener(ee.toString() + "\n", ProcessOutputType.SYSTEM)
        futureExitCode.complete(null)
        return futureExitCode
      }

      // Registered before start, this handler kills the process tree only on exceptional
      // completion such as cancellation. A normal exit leaves the process alone because it has
      // already terminated.
      futureExitCode.whenComplete { exitCode, cause ->
        if (cause == null) {
          LOGGER.info("Pre-configuration commands finished with code: $exitCode")
        } else {
          if (cause is CancellationException) {
            LOGGER.info("Pre-configuration commands cancelled")
          } else {
            LOGGER.info("Pre-configuration commands finished with code: $exitCode")
            LOGGER.warn(cause)
          }

          // Forced termination of an asynchronously running process and all its
          // possible child processes which were spawned separately.
          environment.hostMachine.killProcessTree(process)
        }
      }

      process.addProcessListener(object : ProcessListener {
        override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
          // Text events whose key is not a ProcessOutputType are dropped.
          if (outputType is ProcessOutputType) {
            outputListener(event.text, outputType)
          }
        }

        override fun processTerminated(event: ProcessEvent) {
          // If the future was already cancelled, this completion has no effect.
          futureExitCode.complete(event.exitCode)
        }
      })
      // The listener is attached before startNotify, so no early output or termination event is
      // missed.
      process.startNotify()

      return futureExitCode
    }
  }
}
