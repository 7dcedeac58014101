/*
 * Starts a GDB session for an embedded debug target and supplies either a plain process or an IDE
 * debug process. The launcher builds a GDB/MI connection script from the target parameters and
 * applies run configuration extensions. The script may select a remote target, source a custom
 * script, reset and download. It starts the server through GdbServerService and marks the symbol
 * file downloaded on success. If the coroutine is cancelled, it stops that server again.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.execution.ExecutionException
import com.intellij.execution.configuration.EnvironmentVariablesData
import com.intellij.execution.configurations.CommandLineState
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.ExecutionConsole
import com.intellij.execution.util.ProgramParametersUtil
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.util.PathUtil
import com.intellij.util.io.delete
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.cidr.cpp.execution.CLionLauncher
import com.jetbrains.cidr.cpp.execution.CLionRunConfiguration
import com.jetbrains.cidr.cpp.execution.debugger.backend.CLionGDBDriverConfiguration
import com.jetbrains.cidr.cpp.execution.gdbserver.DownloadType
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.execution.CidrCommandLineState
import com.jetbrains.cidr.execution.CidrConsoleBuilder
import com.jetbrains.cidr.execution.CidrLauncher
import com.jetbrains.cidr.execution.CidrRunConfigurationExtensionsManager
import com.jetbrains.cidr.execution.ConfigurationExtensionContext
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext

/**
 * The state, environment and parameters passed in are held for the launcher's lifetime and read by
 * both process-creating paths.
 */
open class DebugTargetLauncher(
  private val cidrState: CidrCommandLineState,
  private val env: ExecutionEnvironment,
  private val debugTargetParameters: DebugTargetParametersBase,
) : CidrLauncher() {

  companion object {
    /**
     * NONE never downloads and ALWAYS always does. UPDATED_ONLY downloads when forced; otherwise
     * downloadNeededInBackground decides on the IO dispatcher, so the file check stays off the
     * calling thread.
     */
    suspend fun downloadNeeded(forcedDownload: Boolean, symbolFile: File, type: DownloadType): Boolean {
      return when (type) {
        DownloadType.NONE -> false
        DownloadType.ALWAYS -> true
        DownloadType.UPDATED_ONLY -> forcedDownload || withContext(Dispatchers.IO) { downloadNeededInBackground(symbolFile) }
      }
    }

    /**
     * The parent launcher must be a CLionLauncher, or the cast throws ClassCastException; the
     * first element of its run file pair is the symbol file.
     */
    fun getSymbolFile(parentLauncher: CidrLauncher): File {
      return (parentLauncher as CLionLauncher).runFileAndEnvironment.first
    }
  }

  override fun getProject(): Project {
    return env.project
  }

  @Throws(ExecutionException::class)
  override fun collectAdditionalActions(
    state: CommandLineState,
    processHandler: ProcessHandler,
    console: ExecutionConsole,
    actions: MutableList<in AnAction>,
  ) {
    // Base actions come first, then parameter-specific ones; the service action is offered only
    // when a GDB server is enabled.
    super.collectAdditionalActions(state, processHandler, console, actions)
    debugTargetParameters.collectAdditionalActions(state, processHandler, console, actions)
    if (debugTargetParameters.isGdbServerEnabled) {
      DebugTargetShowServiceAction.addAction(actions)
    }
  }

  /**
   * Runs GDB as a plain process, not a debug session, with forcedDownload set to true. For
   * UPDATED_ONLY this means the file is downloaded without checking whether it changed.
   */
  override fun createProcess(state: CommandLineState): ProcessHandler {
    val project = project
    val runFile = getSymbolFile(this.cidrState.launcher)
    val manager = CidrRunConfigurationExtensionsManager.getInstance()
    val executorId = this.env.runner.runnerId
    val extensionContext = ConfigurationExtensionContext()

    // The run profile must be a CLionRunConfiguration, otherwise the cast throws.
    val runConfiguration = state.environment.runProfile as CLionRunConfiguration<*, *>
    val baseDir = ProjectUtil.guessProjectDir(project)
    val projectDir = baseDir?.let { VfsUtil.virtualToIoFile(it) }
    val debuggerData = debugTargetParameters.debuggerData
    val environment = CPPEnvironment(debuggerData.getOrCreateDebuggerToolchain(), project, projectDir)
    // Extensions patch the command line state before the driver configuration is built, so their
    // changes are in place when the command line is created.
    manager.patchCommandLineState(
      runConfiguration, this.cidrState.runnerSettings, environment, projectDir, state, executorId, extensionContext
    )

    val driverConfiguration = buildDriverConfiguration(project, environment)
    val gdbServerService = project.service<GdbServerService>()

    try {
      val processHandler = runBlockingCancellable {
        // The live data script is not needed here, and the temp file disposable is handed to
        // runGdbProcess.
        val (connectionScript, _, tempFileDisposable) = buildConnectionScript(runFile, environment, forcedDownload = true)
        // Inserting at index 0 makes GDB load the executable before the target-select or source
        // line. The step is skipped when the path has no environment form.
        driverConfiguration.convertToEnvPath(runFile.path)?.let { envPath ->
          connectionScript.add(0, "-file-exec-file ${DebuggerDriver.stringify(FileUtil.toSystemIndependentName(envPath))}")
        }
        // Disconnecting and exiting at the end make the GDB process finish once the download and
        // reset commands have run.
        connectionScript.add("-target-disconnect")
        connectionScript.add("-gdb-exit")

        // Here the server starts whatever isGdbServerEnabled says; the cast throws if the
        // parameters are another DebugTargetParametersBase subclass.
        gdbServerService.start(debugTargetParameters as DebugTargetParameters)

        val commandLine = driverConfiguration.createCommandLine()
        val fusData = DebugTargetsCounterUsagesCollector.startUpload(project, debuggerData, debugTargetParameters as DebugTargetParameters)
        runGdbProcess(commandLine, connectionScript, fusData, tempFileDisposable)
      }

      // This runs only after the blocking coroutine has returned a handler.
      configProcessHandler(processHandler, false, true, project)
      manager.attachExtensionsToProcess(runConfiguration, processHandler, environment, this.cidrState.runnerSettings, executorId, extensionContext)
      // The file is recorded as downloaded only after the process and extensions are set up
      // without error.
      gdbServerService.markDownloaded(runFile)
      return processHandler
    }
    catch (e: IOException) {
      // I/O failures, such as writing the temp script, reach the caller as ExecutionException.
      throw ExecutionException(e)
    }
    catch (e: CancellationException) {
      // On cancellation the server started for this target is stopped by its unique ID. The
      // exception is rethrown so cancellation still propagates.
      gdbServerService.stop(debugTargetParameters.uniqueID)
      throw e
    }
  }

  override fun createDebugProcess(state: CommandLineState, session: XDebugSession): XDebugProcess {
    val project = project
    val runFile = getSymbolFile(this.cidrState.launcher)
    val executorId = this.env.runner.runnerId
    val manager = CidrRunConfigurationExtensionsManager.getInstance()
    val extensionContext = ConfigurationExtensionContext()

    val projectBaseDir = ProjectUtil.guessProjectDir(project)
    // The console builder is replaced before extensions patch the state and the debug process is
    // created.
    state.consoleBuilder = CidrConsoleBuilder(project, null, projectBaseDir?.toNioPath(), false)

    val runConfiguration = state.environment.runProfile as CLionRunConfiguration<*, *>
    val projectDir = projectBaseDir?.let { VfsUtil.virtualToIoFile(it) }
    val debuggerData = debugTargetParameters.debuggerData
    val environment = CPPEnvironment(debuggerData.getOrCreateDebuggerToolchain(), project, projectDir)
    manager.patchCommandLineState(
      runConfiguration, this.cidrState.runnerSettings, environment, projectDir, state, executorId, extensionContext
    )

    val driverConfiguration = buildDriverConfiguration(project, environment)
    val gdbServerService = project.service<GdbServerService>()

    try {
      val xdebugProcess = runBlockingCancellable {
        // With forcedDownload false, UPDATED_ONLY downloads only if the background check says the
        // file is needed.
        val (connectionScript, liveDataConnectionScript, tempFileDisposable) = buildConnectionScript(
          runFile, environment, forcedDownload = false
        )

        // Both scripts travel with the target data; the live data script is null when a custom
        // script is used.
        val debugTargetData = DebugTargetData(
          debugTargetParameters.name,
          debugTargetParameters.uniqueID,
          runFile,
          debugTargetParameters.warmUpMs,
          debugTargetParameters.gdbConnectionExtendedMode,
          debugTargetParameters.gdbUseConnectionCustomScript,
          connectionScript,
          liveDataConnectionScript
        )

        if (debugTargetParameters.isGdbServerEnabled) gdbServerService.start(debugTargetParameters as DebugTargetParameters)

        val fusData = DebugTargetsCounterUsagesCollector.startDebugger(project, debuggerData, debugTargetParameters as DebugTargetParameters)
        // The debug process is created on the EDT, while script building and server start run on
        // the calling coroutine's context.
        val debugProcess = withContext(Dispatchers.EDT) {
          createDebugTargetProcessOnEdt(driverConfiguration, this@DebugTargetLauncher, session, state, debugTargetData, fusData)
        }
        if (tempFileDisposable != null) {
          // Registering under the process disposable deletes the temp script when the debug
          // process is disposed.
          Disposer.register(debugProcess.processDisposable, tempFileDisposable)
        }
        debugProcess
      }

      configProcessHandler(xdebugProcess.processHandler, false, false, project)
      manager.attachExtensionsToProcess(
        runConfiguration, xdebugProcess.processHandler, environment, this.cidrState.runnerSettings, executorId, extensionContext
      )
      // Unlike createProcess, this path marks the file only when downloading is not disabled.
      if (debugTargetParameters.downloadType != DownloadType.NONE) gdbServerService.markDownloaded(runFile)
      return xdebugProcess
    }
    catch (e: IOException) {
      throw ExecutionException(e)
    }
    catch (e: CancellationException) {
      gdbServerService.stop(debugTargetParameters.uniqueID)
      throw e
    }
  }

  /**
   * The result holds the main script, an optional copy holding just the target-select line, and an
   * optional disposable that deletes the temp script.
   */
  private suspend fun buildConnectionScript(
    symbolFile: File,
    cppEnvironment: CPPEnvironment,
    forcedDownload: Boolean,
  ): Triple<MutableList<String>, MutableList<String>?, Disposable?> {
    val downloadNeeded = downloadNeeded(forcedDownload, symbolFile, debugTargetParameters.downloadType)
    val connectionScript: MutableList<String>
    var liveDataConnectionScript: MutableList<String>? = null
    var tempFileDisposable: Disposable? = null
    // A custom script is written to a temp file on the toolchain host. GDB then sources it by its
    // path in the environment, which can differ from the host path.
    if (debugTargetParameters.gdbUseConnectionCustomScript) {
      val hostMachine = cppEnvironment.hostMachine
      val file = Files.createTempFile(hostMachine.tempDirectory, "gdb-script", ".txt")
      tempFileDisposable = Disposable {
        try {
          file.delete()
        }
        catch (e: Exception) {
          // Deletion failures never escape dispose; ordinary ones are logged as warnings.
          if (!Logger.shouldRethrow(e)) {
            logger<DebugTargetLauncher>().warn(e)
          }
        }
      }
      // Remove the temporary script if the coroutine fails or is cancelled
      currentCoroutineContext().job.invokeOnCompletion { th ->
        if (th != null) {
          // On normal completion nothing is disposed here, and the returned disposable carries
          // ownership to the caller.
          Disposer.dispose(tempFileDisposable!!)
        }
      }
      // Macros in the custom script are expanded before it is written, so GDB sees concrete paths.
      val localScript = ProgramParametersUtil.expandPathAndMacros(debugTargetParameters.gdbCustomConnectionScript, null, project)
      Files.writeString(file, localScript)
      val scriptPathOnHost = PathUtil.toSystemIndependentName(file.toAbsolutePath().toString())
      val remotePath = cppEnvironment.toEnvPath(scriptPathOnHost)
      val scriptPathConverted = PathUtil.toSystemIndependentName(remotePath)
      connectionScript = mutableListOf("source $scriptPathConverted")
    }
    else {
      val remoteString = ProgramParametersUtil.expandPathAndMacros(debugTargetParameters.gdbRemoteString, null, project)
      // Extended mode selects extended-remote and otherwise remote, both on the macro-expanded
      // remote string.
      connectionScript = if (debugTargetParameters.gdbConnectionExtendedMode) {
        mutableListOf("-target-select extended-remote $remoteString").also {
          // toMutableList makes a copy, so later additions to connectionScript stay out of the
          // live data script.
          liveDataConnectionScript = it.toMutableList()
        }
      }
      else {
        mutableListOf("-target-select remote $remoteString").also {
          liveDataConnectionScript = it.toMutableList()
        }
      }
    }
    // Parameter-specific edits are applied before the reset and download lines are appended, so
    // those lines always come last.
    debugTargetParameters.prepareConnectionScript(connectionScript)

    // Lazy evaluation expands the reset command at most once and only if a reset is used. When
    // both resets are enabled and a download is needed, the same text appears twice. For example:
    // target-select, reset, -target-download, reset.
    val resetCommand = lazy {
      ProgramParametersUtil.expandPathAndMacros(debugTargetParameters.resetCommand, null, project)
    }
    if (downloadNeeded) {
      if (debugTargetParameters.isResetBeforeLoad) {
        connectionScript.add(resetCommand.value)
      }
      connectionScript.add("-target-download")
    }
    // The after-load reset is added even when no download happens.
    if (debugTargetParameters.isResetAfterLoad) {
      connectionScript.add(resetCommand.value)
    }
    return Triple(connectionScript, liveDataConnectionScript, tempFileDisposable)
  }

  /**
   * The working directory is set only when non-blank. Environment variables are always set, along
   * with the flag for passing the parent environment.
   */
  private fun buildDriverConfiguration(project: Project, cppEnvironment: CPPEnvironment): CLionGDBDriverConfiguration {
    val driverConfiguration: CLionGDBDriverConfiguration = CLionGDBDriverConfiguration(project, cppEnvironment)
    if (!debugTargetParameters.debuggerWorkingDir.isBlank()) {
      driverConfiguration.setGdbWorkingDirectory(
        ProgramParametersUtil.expandPathAndMacros(debugTargetParameters.debuggerWorkingDir, null, project)
      )
    }
    driverConfiguration.setGdbEnvironmentVars(
      EnvironmentVariablesData.create(debugTargetParameters.debuggerEnvVars, debugTargetParameters.isDebuggerEnvPassParent)
    )
    return driverConfiguration
  }


}
