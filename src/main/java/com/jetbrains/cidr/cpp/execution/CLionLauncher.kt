/*
 * Starts a C/C++ run configuration either as a plain process or under a local debugger, with
 * subclasses supplying the executable and its toolchain environment. Both createProcess and
 * createDebugProcess build the command line inside a read action and let the run-configuration
 * extensions patch it. They then install a console builder, let the extensions patch the state,
 * build the handler and finally attach the extensions to it. One ConfigurationExtensionContext is
 * shared by all three extension calls of a launch, so these calls must keep this order.
 */
package com.jetbrains.cidr.cpp.execution

import com.intellij.execution.CommonProgramRunConfigurationParameters
import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.CommandLineState
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.PtyCommandLine
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.filters.TextConsoleBuilder
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.util.ProgramParametersConfigurator
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.ThrowableComputable
import com.intellij.util.SystemProperties
import com.intellij.util.containers.ContainerUtil
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.cidr.ArchitectureType
import com.jetbrains.cidr.ExecutableFileFormatUtil
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.createDriverConfiguration
import com.jetbrains.cidr.execution.CidrConsoleBuilder
import com.jetbrains.cidr.execution.CidrDebugConsoleFilterProvider
import com.jetbrains.cidr.execution.CidrLauncher
import com.jetbrains.cidr.execution.CidrProgramParameters
import com.jetbrains.cidr.execution.CidrRunConfigurationExtensionsManager
import com.jetbrains.cidr.execution.ConfigurationExtensionContext
import com.jetbrains.cidr.execution.RunParameters
import com.jetbrains.cidr.execution.TrivialInstaller
import com.jetbrains.cidr.execution.TrivialRunParameters
import com.jetbrains.cidr.execution.debugger.CidrCustomDebuggerProvider
import com.jetbrains.cidr.execution.debugger.CidrLocalDebugProcess
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.OCRunConfiguration
import com.jetbrains.cidr.system.RemoteInstaller

import java.io.File
import java.nio.file.Path

import kotlin.Pair

abstract class CLionLauncher(
  val executionEnvironment: ExecutionEnvironment,
  open val configuration: OCRunConfiguration<*, *>
) : CidrLauncher() {
  private val extensionManager = CidrRunConfigurationExtensionsManager.getInstance()

  /**
   * The cast reaches the project; configProcessHandler, createCommandLine and the driver
   * configuration all take the project from here.
   */
  override fun getProject(): Project = (configuration as RunConfigurationBase<*>).project

  /**
   * Null when the project has no base path; the console builder and debug filter provider then
   * receive a null path.
   */
  open fun getProjectBaseDir(): File? = project.basePath?.let { File(it) }

  @Throws(ExecutionException::class)
  abstract fun getRunFileAndEnvironment(): Pair<File, CPPEnvironment>


  /**
   * A PTY is requested whenever the platform enables it, and also in unit-test mode.
   */
  protected open fun usePty(): Boolean {
    val application = ApplicationManager.getApplication()
    return PtyCommandLine.isEnabled() || application.isUnitTestMode
  }

  /**
   * Passed to withColoredOutput in createProcessHandler, so overriding it turns off color parsing
   * of the output.
   */
  protected open fun parseColors() = true

  @Throws(ExecutionException::class)
  override fun createProcess(state: CommandLineState): ProcessHandler {
    val (runFile, environment) = getRunFileAndEnvironment()

    val isElevated = configuration.isElevated

    val useExternalConsole = configuration.isUseExternalConsole
    var usePty = usePty()
    // With an external console, a Windows-console or Cygwin environment forces the PTY off; in
    // every other case the usePty() result stands.
    if (useExternalConsole) {
      if (environment.useWindowsConsole() || environment.isCygwin) usePty = false
    }

    val runnerSettings = executionEnvironment.runnerSettings
    val runnerId = executionEnvironment.runner.runnerId
    val context = ConfigurationExtensionContext()

    // Built before the extensions patch it, so they see the executable, parameters and environment
    // that createCommandLine produced.
    val cl = createCommandLine(state, runFile, environment, usePty)
    extensionManager.patchCommandLine(configuration, runnerSettings, environment, cl, runnerId, context)

    val projectBaseDir: File? = getProjectBaseDir()
    // Set before patchCommandLineState so that extensions can see or replace this builder on the
    // state.
    state.consoleBuilder = createConsoleBuilder(state, environment, projectBaseDir)
    extensionManager.patchCommandLineState(configuration, runnerSettings, environment, projectBaseDir, state, runnerId, context)

    val handler = createProcessHandler(environment, cl, usePty, isElevated, useExternalConsole)
    // Passes false where the debug path passes the debug process's isDetachDefault.
    configProcessHandler(handler, false, true, project)

    extensionManager.attachExtensionsToProcess(configuration, handler, environment, runnerSettings, runnerId, context)
    return handler
  }

  @Throws(ExecutionException::class)
  override fun createDebugProcess(state: CommandLineState, session: XDebugSession): XDebugProcess {
    val runFileAndEnvironment = getRunFileAndEnvironment()
    val runFile: File = runFileAndEnvironment.component1()
    val environment: CPPEnvironment = runFileAndEnvironment.component2()

    val runnerSettings = executionEnvironment.runnerSettings
    val runnerId = executionEnvironment.runner.runnerId
    val context = ConfigurationExtensionContext()

    // The debug path never asks for a PTY; an external console is signalled to the debugger driver
    // through user data instead of the process builder.
    val cl = createCommandLine(state, runFile, environment, false)
    if (configuration.isUseExternalConsole) {
      cl.putUserData(DebuggerDriver.USE_EXTERNAL_CONSOLE_KEY, true)
    }
    extensionManager.patchCommandLine(configuration, runnerSettings, environment, cl, runnerId, context)
    // Runs after the extensions have patched the command line, so PATH changes they made are
    // converted as well.
    environment.convertPathVariableToEnv(cl)

    val projectBaseDir: File? = getProjectBaseDir()
    state.consoleBuilder = createConsoleBuilder(state, environment, projectBaseDir)
    extensionManager.patchCommandLineState(configuration, runnerSettings, environment, projectBaseDir, state, runnerId, context)
    val filterProvider = CidrDebugConsoleFilterProvider(environment, projectBaseDir?.toPath())
    // Throws when the toolset reports debugging as disabled and no custom debugger configuration
    // applies.
    val parameters = getDebugParameters(environment, cl)
    val process = CidrLocalDebugProcess(parameters, session, state.consoleBuilder, filterProvider)
    // The handler comes from the debug process itself rather than from createProcessHandler.
    configProcessHandler(process.processHandler, process.isDetachDefault, true, project)
    extensionManager.attachExtensionsToProcess(configuration, process.processHandler, environment, runnerSettings, runnerId, context)
    return process
  }

  @Throws(ExecutionException::class)
  protected open fun createProcessHandler(
    environment: CPPEnvironment,
    cl: GeneralCommandLine,
    usePty: Boolean,
    isElevated: Boolean,
    useExternalConsole: Boolean
  ): ProcessHandler {
    // Only on Windows with a PTY and a Windows console is win.pty.cols overridden to 120 for the
    // duration of build(); setProperty returns the previous value, or null if it was unset.
    val overrideWinPtyWidth = SystemInfo.isWindows && usePty && environment.useWindowsConsole()
    val oldCols = if (!overrideWinPtyWidth) null else System.setProperty(WIN_PTY_COLS, WIN_PTY_CONSOLE_WIDTH.toString())
    try {
      return environment.hostMachine.createProcessBuilder()
        .withColoredOutput(parseColors())
        .withPty(usePty)
        .withCapturedOutput(false)
        .withSplitToLines(false)
        .withElevated(isElevated)
        .withExternalConsole(useExternalConsole)
        .withRunDebugEnvSetup(true)
        .build(cl)
    }
    finally{
      // restores the previous value, clearing the property if there was none
      if (overrideWinPtyWidth) {
        SystemProperties.setProperty(WIN_PTY_COLS, oldCols)
      }
    }
  }

  /**
   * The state and environment are unused here but are available to overrides.
   */
  protected open fun createConsoleBuilder(state: CommandLineState, environment: CidrToolEnvironment, projectBaseDir: File?): TextConsoleBuilder {
    return CidrConsoleBuilder(configuration.project, environment, projectBaseDir?.toPath())
  }

  @Throws(ExecutionException::class)
  protected open fun createCommandLine(state: CommandLineState, runFile: File, environment: CPPEnvironment, usePty: Boolean): GeneralCommandLine {
    // The run file is translated into the host machine's path form, so a remote host receives its
    // own path.
    val runPath = environment.hostMachine.getPath(runFile.path)

    // ThrowableComputable lets an ExecutionException thrown by any step inside the read action
    // propagate to the caller.
    return ApplicationManager.getApplication().runReadAction(ThrowableComputable<GeneralCommandLine, ExecutionException> {
      val cl = when {
        // A PTY command line also gets the Cygwin launch flag when the environment is Cygwin.
        usePty -> PtyCommandLine().withUseCygwinLaunch(environment.isCygwin)
        else -> GeneralCommandLine()
      }.apply {
        exePath = runPath.toString()
      }

      // The parameters are resolved with runPath, so the default working directory comes from
      // getDefaultWorkingDir(runPath).
      val parameters = getParameters(runPath)

      val configurator = CLionCommandLineConfigurator(runPath, environment, project, parameters)
      configurator.configureCommandLine(cl)
      val environmentFile = parameters.getEnvironmentFile()
      // The environment file is read only when it is non-null and non-empty.
      if (environmentFile != null && !environmentFile.isEmpty()) {
        val task = ThrowableComputable<Unit, ExecutionException> {
          environment.applyEnvironmentFromFile(environmentFile, cl)
        }
        // On the dispatch thread the file is read under a synchronous, non-cancellable progress
        // dialog; on any other thread it is read directly.
        if (ApplicationManager.getApplication().isDispatchThread) {
          ProgressManager.getInstance().runProcessWithProgressSynchronously(
            task,
            CLionExecutionBundle.message("reading.environment.title"), false, null)
        } else {
          environment.applyEnvironmentFromFile(environmentFile, cl)
        }
      }
      // Runs last so it sees the variables added by the configurator and by the environment file.
      environment.prepare(cl, CidrToolEnvironment.PrepareFor.RUN)
      cl
    })
  }

  @Throws(ExecutionException::class)
  protected fun getDebugParameters(environment: CPPEnvironment, cl: GeneralCommandLine): RunParameters {
    val host = environment.hostMachine
    // Remote hosts get a RemoteInstaller and local hosts a TrivialInstaller, both wrapping the
    // same command line.
    val installer: TrivialInstaller = if (host.isRemote) RemoteInstaller(host, cl) else TrivialInstaller(cl)

    // Created before the custom-provider check, so it is built even when a custom debugger
    // configuration wins.
    val driverConfiguration = createDriverConfiguration(project, environment, configuration.isElevated )
    // The machine type is read from the executable's PE header only on Windows; on other systems
    // it is UNKNOWN.
    val architectureType = if (SystemInfo.isWindows) ExecutableFileFormatUtil.tryReadPeMachineType(cl.exePath) else ArchitectureType.UNKNOWN
    val debuggerProvider = CidrCustomDebuggerProvider.getInstance(executionEnvironment)
    // A custom provider's first debugger configuration takes precedence and skips the
    // debug-support check below; a provider with no configurations falls through.
    if (debuggerProvider != null) {
      val configuration = ContainerUtil.getFirstItem(debuggerProvider.debuggerConfigurations)
      if (configuration != null) return TrivialRunParameters(configuration, installer, architectureType)
    }

    // A non-null value means debugging is disabled, and it becomes the exception message.
    val message = environment.toolSet.isDebugSupportDisabled
    if (message != null) throw ExecutionException(message)

    return TrivialRunParameters(driverConfiguration, installer, architectureType)
  }

  /**
   * Returns no default working directory; subclasses override this to supply one based on the run
   * path.
   */
  @Throws(ExecutionException::class)
  protected open fun getDefaultWorkingDir(runPath: Path): String? = null

  private fun getParameters(runPath: Path): CidrProgramParameters {
    val params = CidrProgramParameters()
    // The anonymous configurator routes its project-level default working directory to the
    // launcher's runPath-based hook.
    val configurator = object : ProgramParametersConfigurator() {
      override fun getDefaultWorkingDir(project: Project): String? = this@CLionLauncher.getDefaultWorkingDir(runPath)
    }
    // Requires the configuration to implement CommonProgramRunConfigurationParameters, otherwise
    // the cast throws ClassCastException.
    configurator.configureConfiguration(params, configuration as CommonProgramRunConfigurationParameters)
    return params
  }

  companion object {
    /**
     * Column count written to win.pty.cols while a Windows-console PTY process is being built.
     */
    const val WIN_PTY_CONSOLE_WIDTH: Int = 120
    const val WIN_PTY_COLS: String = "win.pty.cols"
  }
}
