/*
 * Runs a debug session against a user-configured GDB server. startDebugProcess builds the server's
 * command line and wraps it in a PTY-backed handler. It then calls the inherited startDebugProcess
 * and casts the result to CustomGdbServerProcess. createDebugProcess builds that debug process: it
 * connects GDB to the configured remote string and adds a "-target-download" step when the
 * download policy calls for one. After a debug process exists, the server handle is passed to it
 * so their lifetimes are linked, and an optional warm-up wait follows. collectAdditionalActions
 * adds an MCU reset action when a reset command is configured.
 */
package com.jetbrains.cidr.cpp.execution.debugger.embedded.custom;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.CommandLineState;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.PtyCommandLine;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.io.FileUtilKt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.execution.ParametersListUtil;
import com.intellij.util.io.BaseOutputReader;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerManager;
import com.jetbrains.cidr.cpp.execution.CMakeLauncher;
import com.jetbrains.cidr.cpp.execution.debugger.backend.CLionGDBDriverConfiguration;
import com.jetbrains.cidr.cpp.execution.debugger.embedded.DownloadType;
import com.jetbrains.cidr.cpp.execution.debugger.embedded.McuResetAction;
import com.jetbrains.cidr.cpp.execution.debugger.embedded.Utils;
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment;
import com.jetbrains.cidr.execution.CidrLauncher;
import com.jetbrains.cidr.execution.CidrRunConfigurationExtensionsManager;
import com.jetbrains.cidr.execution.ConfigurationExtensionContext;
import com.jetbrains.cidr.execution.TrivialRunParameters;
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess;
import com.jetbrains.cidr.execution.debugger.remote.CidrRemoteDebugParameters;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;

public class CustomGdbServerLauncher extends CMakeLauncher {
  public CustomGdbServerLauncher(@NotNull ExecutionEnvironment environment,
                                 @NotNull CustomGdbServerRunConfiguration configuration) {
    super(environment, configuration);
  }

  @Override
  @NotNull
  public CustomGdbServerProcess createDebugProcess(@NotNull CommandLineState commandLineState,
                                                   @NotNull XDebugSession session) throws ExecutionException {
    // The first element is the binary to debug and the second is the toolchain environment used
    // for the console, the extensions and the GDB driver.
    final Pair<File, CPPEnvironment> runFileAndEnvironment = this.getRunFileAndEnvironment();
    final CidrRunConfigurationExtensionsManager manager = CidrRunConfigurationExtensionsManager.getInstance();
    final RunnerSettings runnerSettings = this.getExecutionEnvironment().getRunnerSettings();
    final ProgramRunner programRunner = this.getExecutionEnvironment().getRunner();
    final String runnerId = programRunner.getRunnerId();
    // One context object is shared by patchCommandLineState and attachExtensionsToProcess below,
    // so extensions can carry data from the patching phase to the attach phase.
    final ConfigurationExtensionContext configurationExtensionContext = new ConfigurationExtensionContext();

    final File projectDir = this.getProjectBaseDir();
    CPPEnvironment environment = runFileAndEnvironment.getSecond();
    // The console builder is replaced before the extensions patch the state, and it is later read
    // back from commandLineState to construct the debug process.
    commandLineState.setConsoleBuilder(createConsoleBuilder(commandLineState, environment, projectDir));
    final CustomGdbServerRunConfiguration configuration = (CustomGdbServerRunConfiguration)this.getConfiguration();
    manager.patchCommandLineState(configuration, runnerSettings, environment, projectDir,
                                  commandLineState, runnerId, configurationExtensionContext);

    String remoteServer = configuration.getGdbRemoteString();
    CLionGDBDriverConfiguration config = new CLionGDBDriverConfiguration(this.getProject(), environment.getToolchain());
    CustomGdbServerProcess debugProcess;
    try {
      String binaryPath = runFileAndEnvironment.getFirst().getCanonicalPath();
      final DownloadType downloadType = configuration.getDownloadType();
      File binaryFile = new File(binaryPath);
      // && binds tighter than ||, so a download happens for ALWAYS, or for UPDATED_ONLY when
      // Utils.isLatestUploaded reports the binary is not the latest uploaded. For example,
      // UPDATED_ONLY with an already-recorded binary yields an empty list, and any other
      // DownloadType also yields an empty list.
      List<String> additionalCommands =
        downloadType == DownloadType.ALWAYS || downloadType == DownloadType.UPDATED_ONLY && !Utils.isLatestUploaded(binaryFile)
        ? Collections.singletonList("-target-download")
        : Collections.emptyList();
      // The canonical binary path becomes the symbol file that CustomGdbServerProcess.doLoadTarget
      // hands to GDB, and additionalCommands are the extra commands it runs on connect.
      CidrRemoteDebugParameters remoteDebugParameters = new CidrRemoteDebugParameters(remoteServer, binaryPath, "",
                                                                                      Collections.emptyList(),
                                                                                      additionalCommands);
      // The driver config selects the GDB from the environment's toolchain, and the local command
      // line is left blank.
      final TrivialRunParameters trivialRunParameters = new TrivialRunParameters(config, new GeneralCommandLine());
      debugProcess =
        new CustomGdbServerProcess(trivialRunParameters, remoteDebugParameters, session, commandLineState.getConsoleBuilder());
      CidrLauncher.configProcessHandler(debugProcess.getProcessHandler(), false, true, this.getProject());

      manager.attachExtensionsToProcess(this.getConfiguration(), debugProcess.getProcessHandler(), environment, runnerSettings, runnerId,
                                        configurationExtensionContext);
      // This runs whether or not a download was requested, and it is skipped if any earlier step
      // threw.
      Utils.markDownloaded(binaryFile);
    }
    catch (IOException e) {
      // getCanonicalPath can throw IOException; it is wrapped so callers only deal with
      // ExecutionException.
      throw new ExecutionException(e);
    }

    return debugProcess;
  }

  @Override
  @NotNull
  public CidrDebugProcess startDebugProcess(@NotNull CommandLineState state, @NotNull XDebugSession session)
    throws ExecutionException {
    final CustomGdbServerRunConfiguration configuration = (CustomGdbServerRunConfiguration)this.getConfiguration();
    String serverExecutable = configuration.getServerExecutable();

    String rootPath = configuration.getWorkingDirectory();
    // A blank or whitespace-only working directory falls back to the folder containing the server
    // executable, e.g. "/opt/tools/gdbserver" gives "/opt/tools".
    if (StringUtil.isEmptyOrSpaces(rootPath)) {
      rootPath = FileUtilKt.getParentPath(serverExecutable);
    }

    GeneralCommandLine commandLine = new GeneralCommandLine(serverExecutable)
      .withWorkDirectory(rootPath);

    // A null parameter string becomes "", which parses to no arguments; quoted arguments
    // containing spaces stay as single parameters.
    ParametersListUtil.parse(Objects.toString(configuration.getProgramParameters(), ""))
      .forEach(commandLine::addParameter);

    // Configured variables are put on top of whatever the command line's environment map already
    // holds, overriding entries with the same name.
    commandLine.getEnvironment().putAll(configuration.getEnvs());
    // The server runs under a pseudo-terminal, is destroyed without prompting when the session
    // closes, and its output is read in blocking mode.
    OSProcessHandler serverProcess = new OSProcessHandler(new PtyCommandLine(commandLine)) {
      @Override
      public boolean isSilentlyDestroyOnClose() {
        return true;
      }

      @NotNull
      @Override
      protected BaseOutputReader.Options readerOptions() {
        return BaseOutputReader.Options.BLOCKING;
      }
    };
    CustomGdbServerProcess debugProcess;
    try {
      debugProcess = (CustomGdbServerProcess)super.startDebugProcess(state, session);
    }
    catch (Throwable t) {
      serverProcess.destroyProcess();
      throw t;
    }
    // The server is linked only after the debug process exists, so its exit and output hooks
    // attach to a live session.
    debugProcess.installServerProcess(serverProcess);
    int warmUpMs = configuration.getWarmUpMs();
    // A warm-up of zero or less skips the wait entirely.
    if (warmUpMs > 0) {
      // give the server time to start, in cancellable chunks
      ProgressManager.getInstance().runProcessWithProgressSynchronously(() -> {
        // The wait is split into chunks, e.g. warmUpMs = 400 sleeps 150, 150, then 100 ms.
        for (int nextWarmUpMs = warmUpMs; nextWarmUpMs > 0; nextWarmUpMs -= WARMUP_TIME_CHUNK) {
          try {
            ProgressManager.checkCanceled();
            Thread.sleep(Math.min(nextWarmUpMs, WARMUP_TIME_CHUNK));
          }
          catch (ProcessCanceledException e) {
          }
          catch (InterruptedException e) {
          }
        }
      }, "Starting GDB Server", true, this.getProject());
    }
    return debugProcess;
  }

  @Override
  protected void collectAdditionalActions(@NotNull CommandLineState state,
                                          @NotNull ProcessHandler handler,
                                          @NotNull ExecutionConsole console,
                                          @NotNull List<? super AnAction> actions)
    throws ExecutionException {
    super.collectAdditionalActions(state, handler, console, actions);
    // The command is trimmed, so a whitespace-only reset command adds no action.
    String resetCommand = ((CustomGdbServerRunConfiguration)getConfiguration()).getResetCommand().trim();
    if (!StringUtil.isEmpty(resetCommand)) {
      actions.add(new McuResetAction(() -> {
        // The session is looked up by console each time the action runs, giving null when no debug
        // session is attached.
        XDebugSession debugSession = XDebuggerManager.getInstance(getProject()).getDebugSession(console);
        return debugSession == null ? null : (CidrDebugProcess)debugSession.getDebugProcess();
      }, resetCommand));
    }
  }

  /**
   * Warm-up sleep granularity in milliseconds; cancellation is checked between chunks.
   */
  public static final int WARMUP_TIME_CHUNK = 150;
}
