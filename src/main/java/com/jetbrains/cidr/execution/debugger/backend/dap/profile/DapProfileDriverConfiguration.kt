/*
 * Builds the debugger process command line and the DAP launch and attach options for a
 * user-defined debug profile, from the values in `DapDebugProfileState`. `createDriverCommandLine`
 * checks the executable and communication settings and starts the command line. It also records
 * the TCP port in `myTcpPort`, which `getDapOptions` then passes to macro expansion. Launch and
 * attach options are therefore port-aware only after the command line has been created. Any
 * `ExecutionException` from option expansion or parsing is rethrown with a message that names the
 * request kind.
 */
package com.jetbrains.cidr.execution.debugger.backend.dap.profile

import com.intellij.execution.ExecutionException
import com.intellij.execution.configuration.EnvironmentVariablesData
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.io.NioPathUtil
import com.intellij.util.execution.ParametersListUtil
import com.jetbrains.cidr.ArchitectureType
import com.jetbrains.cidr.execution.debugger.CidrDebuggerLog
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.backend.dap.CidrDapBundle.message
import com.jetbrains.cidr.execution.debugger.backend.dap.DapCommunicationMethod
import com.jetbrains.cidr.execution.debugger.backend.dap.DapDriverConfiguration
import com.jetbrains.cidr.execution.debugger.backend.dap.DapRequestType
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment

open class DapProfileDriverConfiguration(
  project: Project,
  isElevated: Boolean,
  isEmulateTerminal: Boolean,
  val settings: DapDebugProfileState,
  val environment: CidrToolEnvironment,
) : DapDriverConfiguration(
  project, "clion.dap.debugger", isElevated, isEmulateTerminal,
  DapRequestType.LAUNCH,
  isPythonBased = true
) {
  /**
   * Null for stdio communication, and also null until `createDriverCommandLine` has run.
   */
  private var myTcpPort: Int? = null

  override fun getDapLaunchOptions(inferiorCmd: GeneralCommandLine): Map<String, Any> {
    try {
      return getDapOptions(settings.launchParameters, inferiorCmd = inferiorCmd)
    }
    catch (e: ExecutionException) {
      // Only the text from `getUiException` is carried over; the original exception is not
      // attached as the cause.
      throw ExecutionException(getUiException(e, DapRequestType.LAUNCH))
    }
  }

  override fun getDapAttachOptions(pid: Int): Map<String, Any> {
    try {
      return getDapOptions(settings.attachParameters, pid = pid)
    }
    catch (e: ExecutionException) {
      throw ExecutionException(getUiException(e, DapRequestType.ATTACH))
    }
  }

  override fun getDapAttachOptions(inferiorCmd: GeneralCommandLine): Map<String, Any> {
    try {
      return getDapOptions(settings.attachParameters, inferiorCmd = inferiorCmd)
    }
    catch (e: ExecutionException) {
      throw ExecutionException(getUiException(e, DapRequestType.ATTACH))
    }
  }

  private fun getDapOptions(
    jsonFromSettings: String?,
    inferiorCmd: GeneralCommandLine? = null,
    pid: Int? = null
  ): Map<String, Any> {
    // Null or whitespace-only settings turn into an empty string before expansion, so empty input
    // still goes through expansion and parsing.
    val json = jsonFromSettings?.trim().orEmpty()
    val expandedJson = expandDapMacros(json, inferiorCmd, pid, myTcpPort)
    CidrDebuggerLog.LOG.debug("DAP debugger parameters '$json' are expanded to '$expandedJson'")
    return expandedJson.parseJson()
  }

  override fun createDriverCommandLine(driver: DebuggerDriver, architectureType: ArchitectureType): GeneralCommandLine {
    val debuggerExecutable = settings.debuggerExecutable?.trim()
    // A missing or blank executable fails before the communication settings are validated.
    if (debuggerExecutable.isNullOrEmpty()) {
      throw ExecutionException(message("debugProfile.error.debugger.command.is.missing"))
    }

    val comm = getCommunicationMethod()
    val debuggerPort = getPort(comm)
    // Stored so that later launch or attach option expansion can substitute the same port.
    myTcpPort = debuggerPort

    // Arguments are macro-expanded with only the port known, then split by `ParametersListUtil`,
    // so a quoted segment with spaces stays a single argument.
    val debuggerArguments = settings.debuggerArguments
      ?.trim()
      ?.let { expandDapMacros(it, port = debuggerPort) }
      ?.let(ParametersListUtil::parse)
      .orEmpty()

    val commandLine = GeneralCommandLine()
      .withExePath(debuggerExecutable)
      .withParameters(debuggerArguments)

    commandLine.setWorkingDir()
    // The toolchain environment prepares the command line before the profile's own variables are
    // added.
    environment.prepare(commandLine, CidrToolEnvironment.PrepareFor.RUN)
    commandLine.addEnvironment()
    return commandLine
  }

  private fun GeneralCommandLine.addEnvironment() {
    EnvironmentVariablesData.create(settings.debuggerEnv, settings.passSystemEnv).configureCommandLine(this, true)
  }

  private fun GeneralCommandLine.setWorkingDir() {
    // A null or blank working directory leaves the command line's working directory unset.
    val workingDir = settings.debuggerWorkingDir?.takeIf { it.isNotBlank() } ?: return
    val workingDirPath = NioPathUtil.toNioPathOrNull(workingDir) ?: throw ExecutionException(
      message("debugProfile.error.invalid.working.dir", workingDir)
    )
    withWorkingDirectory(workingDirPath)
  }

  override fun getCommunicationMethod(): DapCommunicationMethod = settings.getCommunicationMethod()

  @NlsSafe
  fun getUiException(jsonParsingError: ExecutionException, requestType: DapRequestType): String {
    val request = when (requestType) {
      DapRequestType.LAUNCH -> message("debugProfile.error.invalid.dap.parameters.launch")
      DapRequestType.ATTACH -> message("debugProfile.error.invalid.dap.parameters.attach")
    }
    // If the original exception has a message, it is appended as details; otherwise only the
    // request kind is reported.
    jsonParsingError.message?.let {
      return message("debugProfile.error.invalid.dap.parameters.details", request, it)
    }
    return message("debugProfile.error.invalid.dap.parameters", request)
  }

  /**
   * TCP mode fails in three distinct ways: a missing port, a non-integer port, or a port outside
   * `DAP_DEBUGGER_PORT_RANGE`. The emptiness check runs before trimming, so "  " passes it, trims
   * to "", and is reported as an invalid port. " 4711 " trims to 4711 and is accepted if it lies
   * in the range.
   */
  private fun DapDebugProfileState.getCommunicationMethod(): DapCommunicationMethod = when (communication) {
    CommunicationKind.STDIO -> DapCommunicationMethod.Stdio
    CommunicationKind.TCP -> {
      val port = port
      if (port.isNullOrEmpty())
        throw ExecutionException(message("debugProfile.error.tcp.port.is.missing"))
      val portInt = port.trim().toIntOrNull()
      if (portInt == null)
        throw ExecutionException(message("debugProfile.error.invalid.tcp.port", port))
      if (portInt !in DAP_DEBUGGER_PORT_RANGE)
        throw ExecutionException(message("debugProfile.error.tcp.port.is.out.of.range", portInt))
      DapCommunicationMethod.Tcp(portInt)
    }
  }

  /**
   * Returns null for any method other than `Tcp`.
   */
  fun getPort(comm: DapCommunicationMethod) = (comm as? DapCommunicationMethod.Tcp)?.port
}
