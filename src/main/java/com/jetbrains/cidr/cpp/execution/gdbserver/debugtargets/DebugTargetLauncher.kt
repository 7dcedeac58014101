/*
 * Builds the GDB debug process for the selected debug target from its DebugTargetParameters.
 * createDebugProcess takes the symbol file from the CLionLauncher held by the
 * CidrCommandLineState, lets run-configuration extensions patch the command-line state, and sets
 * the GDB driver's working directory and environment. It then builds the MI connection script from
 * the connection mode, the download policy and the reset flags, and passes it with the symbol file
 * to a LiveWatchesProcess. collectAdditionalActions adds the target's own actions after the base
 * class's.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.execution.ExecutionException
import com.intellij.execution.configuration.EnvironmentVariablesData
import com.intellij.execution.configurations.CommandLineState
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.filters.Filter
import com.intellij.execution.filters.TextConsoleBuilder
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.ExecutionConsole
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.util.containers.toMutableSmartList
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.cidr.cpp.execution.CLionLauncher
import com.jetbrains.cidr.cpp.execution.CLionRunConfiguration
import com.jetbrains.cidr.cpp.execution.debugger.backend.CLionGDBDriverConfiguration
import com.jetbrains.cidr.cpp.execution.gdbserver.ConnectionMode
import com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets.live.LiveWatchesProcess
import com.jetbrains.cidr.cpp.execution.debugger.embedded.DownloadType
import com.jetbrains.cidr.cpp.execution.debugger.embedded.Utils
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.execution.CidrCommandLineState
import com.jetbrains.cidr.execution.CidrConsoleBuilder
import com.jetbrains.cidr.execution.CidrLauncher
import com.jetbrains.cidr.execution.CidrRunConfigurationExtensionsManager
import com.jetbrains.cidr.execution.ConfigurationExtensionContext
import com.jetbrains.cidr.execution.TrivialRunParameters
import com.jetbrains.cidr.lang.workspace.OCRunConfiguration
import java.io.IOException

/**
 * cidrState supplies the launcher and runner settings, and env supplies the project and runner.
 */
class DebugTargetLauncher(private val cidrState: CidrCommandLineState, private val env: ExecutionEnvironment, private val debugTargetParameters: DebugTargetParameters) :
  CidrLauncher() {

  override fun getProject(): Project = env.project

  override fun createProcess(state: CommandLineState): ProcessHandler {
    TODO("Not yet implemented")
  }

  @Throws(ExecutionException::class)
  override fun collectAdditionalActions(
    state: CommandLineState,
    processHandler: ProcessHandler,
    console: ExecutionConsole,
    actions: MutableList<in AnAction>
  ) {
    super.collectAdditionalActions(state, processHandler, console, actions)
    // The target's actions are appended after the base actions, so they come later in the list.
    debugTargetParameters.collectAdditionalActions(state, processHandler, console, actions)
  }

  override fun createDebugProcess(state: CommandLineState, session: XDebugSession): XDebugProcess {
    val launcher = cidrState.launcher
    // Only the run file is used, both as GDB's symbol file and as the key for the download check
    // and marking below.
    val (symbolFile, _) = (launcher as CLionLauncher).getRunFileAndEnvironment()
    val runner = env.runner
    val runnerId = runner.runnerId
    val extensionsManager = CidrRunConfigurationExtensionsManager.getInstance()
    val context = ConfigurationExtensionContext()
    val projectBaseVfsDir = ProjectUtil.guessProjectDir(getProject())
    // The console builder is set before the extensions patch the state, and it is read again when
    // the debug process is built below.
    state.consoleBuilder = CidrConsoleBuilder(getProject(), null, projectBaseVfsDir?.toNioPath(), false) as TextConsoleBuilder
    val runProfile = state.environment.runProfile as CLionRunConfiguration<*, *>
    val projectBaseDir = if (projectBaseVfsDir != null) VfsUtil.virtualToIoFile(projectBaseVfsDir) else null
    // The driver's environment is built on the toolchain taken from the target's debugger data.
    val cppEnvironment = CPPEnvironment(debugTargetParameters.debuggerData.getOrCreateDebuggerToolchain(), session.project, projectBaseDir)
    extensionsManager.patchCommandLineState(runProfile as OCRunConfiguration<*, *>, cidrState.runnerSettings, cppEnvironment, projectBaseDir, state, runnerId, context)

    val driverConfiguration = CLionGDBDriverConfiguration(getProject(), cppEnvironment)

    // A blank directory leaves the driver's default working directory in place.
    if (debugTargetParameters.debuggerWorkingDir.isNotBlank()) {
      driverConfiguration.gdbWorkingDirectory = debugTargetParameters.debuggerWorkingDir
    }
    driverConfiguration.gdbEnvironmentVars = EnvironmentVariablesData.create(debugTargetParameters.debuggerEnvVars, debugTargetParameters.isDebuggerEnvPassParent)

    try {
      val runParameters = TrivialRunParameters(driverConfiguration, GeneralCommandLine())
      // The script starts with the connect step, and download and reset commands are appended to
      // it below in list order. REMOTE and any other mode not matched here use a plain
      // "-target-select remote".
      val connectionScript = when (debugTargetParameters.connectionMode) {
        ConnectionMode.EXTENDED_REMOTE -> mutableListOf(
          "-target-select extended-remote ${debugTargetParameters.gdbRemoteString}"
        )
        // Each script line becomes a quoted console command, with backslashes doubled before
        // quotes are escaped so that the added escapes are not doubled. For example, monitor reset
        // "halt" becomes 0-interpreter-exec console "monitor reset \"halt\"".
        ConnectionMode.CUSTOM_SCRIPT -> debugTargetParameters.customScript.lines().map { "0-interpreter-exec console \"${it.replace("\\", "\\\\").replace("\"", "\\\"")}\"" }.toMutableSmartList()
        else -> mutableListOf("-target-select remote ${debugTargetParameters.gdbRemoteString}")
      }

      // The live-watches session connects as the main one does, without its reset and download; a custom script is
      // the main session's alone.
      val liveWatchesConnectionScript = connectionScript.toList().takeIf { debugTargetParameters.connectionMode != ConnectionMode.CUSTOM_SCRIPT }

      // UPDATED_ONLY downloads only when Utils reports that the symbol file is not the latest one
      // uploaded.
      val download = when (debugTargetParameters.downloadType) {
        DownloadType.NONE -> false
        DownloadType.ALWAYS -> true
        DownloadType.UPDATED_ONLY -> !Utils.isLatestUploaded(symbolFile)
      }

      // The reset before load is added only together with a download. For example, ALWAYS with
      // both reset flags on gives connect, reset, -target-download, reset.
      if (download) {
        if (debugTargetParameters.isResetBeforeLoad) connectionScript.add(debugTargetParameters.resetCommand)
        connectionScript.add("-target-download")
      }

      // The reset after load is added even without a download, and then it directly follows the
      // connect step.
      if (debugTargetParameters.isResetAfterLoad) connectionScript.add(debugTargetParameters.resetCommand)

      // connectionScript is complete here, and the code below does not change it.
      val debugTargetData = DebugTargetData(debugTargetParameters.name, debugTargetParameters.uniqueID, symbolFile, debugTargetParameters.isGdbserverEnable, debugTargetParameters.connectionMode, connectionScript, liveWatchesConnectionScript)
      val fusData = DebugTargetsCounterUsagesCollector.startDebugger(getProject(), debugTargetParameters.debuggerData, debugTargetParameters)
      // The console filter provider adds no filters, and terminal emulation is off.
      val clionDebugProcess = LiveWatchesProcess(runParameters, session, state.consoleBuilder, { emptyArray<Filter>() }, false, debugTargetData, fusData)
      configProcessHandler(clionDebugProcess.processHandler, false, true, getProject())
      // Extensions are attached only after the process handler exists and has been configured.
      extensionsManager.attachExtensionsToProcess(runProfile, clionDebugProcess.processHandler, cppEnvironment, cidrState.runnerSettings, runnerId, context)

      // When a download is scripted, the file is recorded as downloaded once the process is built, before GDB runs the script,
      // so a failed load is still counted as an upload.
      if (download) Utils.markDownloaded(symbolFile)
      return clionDebugProcess
    }
    catch (e: IOException) {
      // I/O failures reach the caller as an ExecutionException.
      throw ExecutionException(e)
    }
  }
}
