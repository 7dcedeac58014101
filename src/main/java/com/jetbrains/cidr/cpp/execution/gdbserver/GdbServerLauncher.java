package com.jetbrains.cidr.cpp.execution.gdbserver;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.CommandLineState;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.TimeoutUtil;
import com.intellij.util.execution.ParametersListUtil;
import com.intellij.xdebugger.XDebugSession;
import com.jetbrains.cidr.cpp.execution.CMakeLauncher;
import com.jetbrains.cidr.cpp.execution.debugger.backend.CLionGDBDriverConfiguration;
import com.jetbrains.cidr.cpp.execution.debugger.embedded.Utils;
import com.jetbrains.cidr.cpp.execution.debugger.embedded.custom.CustomGdbServerProcess;
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment;
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains;
import com.jetbrains.cidr.execution.TrivialRunParameters;
import com.jetbrains.cidr.execution.debugger.remote.CidrRemoteDebugParameters;

import java.io.File;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Starts gdbserver with the configuration's program, then connects GDB of the debugger toolchain to it with the
 * configuration's 'target remote' argument, loading the symbols of the locally built file. Here gdbserver runs on
 * this machine; subclasses send the file elsewhere and start the server there.
 */
public class GdbServerLauncher extends CMakeLauncher {
  private final @NotNull CPPToolchains.Toolchain myDebuggerToolchain;

  public GdbServerLauncher(@NotNull ExecutionEnvironment executionEnvironment,
                           @NotNull GdbServerRunConfiguration configuration,
                           @NotNull CPPToolchains.Toolchain debuggerToolchain) {
    super(executionEnvironment, configuration);
    myDebuggerToolchain = debuggerToolchain;
  }

  @Override
  public @NotNull CustomGdbServerProcess createDebugProcess(@NotNull CommandLineState state, @NotNull XDebugSession session)
    throws ExecutionException {
    GdbServerRunConfiguration configuration = (GdbServerRunConfiguration)getConfiguration();
    File runFile = getRunFileAndEnvironment().getFirst();
    boolean download = haveToBeDownloaded(configuration.getDownloadType(), runFile);
    prepareSymbolFile(runFile.getAbsolutePath(), configuration);
    // Recorded only once the file is in place, so a failed transfer is tried again next time.
    if (download) Utils.markDownloaded(runFile);
    BaseProcessHandler<?> server = createGdbServerProcess(createGdbServerCommandLine(configuration));

    CustomGdbServerProcess process;
    try {
      File projectDir = getProjectBaseDir();
      state.setConsoleBuilder(createConsoleBuilder(state, new CPPEnvironment(myDebuggerToolchain, getProject(), projectDir), projectDir));
      CLionGDBDriverConfiguration driverConfiguration = new CLionGDBDriverConfiguration(getProject(), myDebuggerToolchain);
      process = new CustomGdbServerProcess(new TrivialRunParameters(driverConfiguration, new GeneralCommandLine()),
                                           createRemoteDebugParameters(runFile, configuration),
                                           session, state.getConsoleBuilder());
      configProcessHandler(process.getProcessHandler(), true, true, getProject());
      process.installServerProcess(server);
    }
    catch (Throwable t) {
      server.destroyProcess();
      throw t;
    }
    // Gives gdbserver its start-up time before GDB connects.
    if (configuration.getWarmUpMs() > 0) TimeoutUtil.sleep(configuration.getWarmUpMs());
    return process;
  }

  /** GDB connects with the 'target remote' argument and reads the symbols of the file built here. */
  protected @NotNull CidrRemoteDebugParameters createRemoteDebugParameters(@NotNull File runFile,
                                                                           @NotNull GdbServerRunConfiguration configuration) {
    return new CidrRemoteDebugParameters(configuration.getGdbRemoteString(), runFile.getAbsolutePath(), "",
                                         Collections.emptyList(), Collections.emptyList());
  }

  /** The gdbserver executable (empty when not set) with the gdbserver arguments, split as a shell would. */
  protected @NotNull GeneralCommandLine createGdbServerCommandLine(@NotNull GdbServerRunConfiguration configuration) {
    GeneralCommandLine commandLine = new GeneralCommandLine();
    commandLine.setExePath(configuration.getGdbServerPath());
    commandLine.addParameters(ParametersListUtil.parse(StringUtil.notNullize(getGdbServerParameters(configuration))));
    return commandLine;
  }

  protected @Nullable String getGdbServerParameters(@NotNull GdbServerRunConfiguration configuration) {
    return configuration.getProgramParameters();
  }

  /** Puts the program where gdbserver runs it; here it already is. */
  protected void prepareSymbolFile(@NotNull String filePath, @NotNull GdbServerRunConfiguration configuration) throws ExecutionException {
  }

  protected BaseProcessHandler<?> createGdbServerProcess(@NotNull GeneralCommandLine gdbServerCommandLine) throws ExecutionException {
    if (StringUtil.isEmpty(gdbServerCommandLine.getExePath())) gdbServerCommandLine.setExePath("gdbserver");
    return new OSProcessHandler(gdbServerCommandLine);
  }

  /** Whether the file is sent to the target: always, never, or when it changed since it was last sent. */
  protected static boolean haveToBeDownloaded(@NotNull DownloadType downloadType, @NotNull File file) {
    return switch (downloadType) {
      case ALWAYS -> true;
      case NONE -> false;
      case UPDATED_ONLY -> !Utils.isLatestUploaded(file);
    };
  }
}
