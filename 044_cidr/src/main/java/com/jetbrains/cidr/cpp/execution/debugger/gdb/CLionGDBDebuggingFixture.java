/*
 * Test fixture that runs debugger scenarios against GDB. Each entry point first passes
 * setBundledOrToolSetGDB to CPPTestUtil.changeTestToolchain, so the shared test toolchain is
 * updated before anything uses it: the GDB driver configuration, the gdbserver lookup or the
 * session settings. A caller-supplied function can rewrite the driver command line. Remote
 * sessions start through the execution fixture's debug starter.
 */
package com.jetbrains.cidr.cpp.execution.debugger.gdb;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.openapi.project.Project;
import com.intellij.util.Function;
import com.intellij.util.system.OS;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebugSessionListener;
import com.jetbrains.cidr.ArchitectureType;
import com.jetbrains.cidr.cpp.CPPTestUtil;
import com.jetbrains.cidr.cpp.execution.debugger.CLionDebuggingFixture;
import com.jetbrains.cidr.cpp.execution.debugger.backend.CLionGDBDriverConfiguration;
import com.jetbrains.cidr.cpp.execution.remote.CLionRemoteRunConfiguration;
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains;
import com.jetbrains.cidr.execution.CidrExecutionFixture;
import com.jetbrains.cidr.execution.debugger.DebuggerDriverKind;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriverConfiguration;
import com.jetbrains.cidr.execution.debugger.remote.CidrRemoteDebugParameters;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CLionGDBDebuggingFixture<EXECUTION_FIXTURE extends CidrExecutionFixture<?>>
  extends CLionDebuggingFixture<EXECUTION_FIXTURE> {

  /**
   * Fixes the driver kind to GDB; the execution fixture supplies the project and starts the runs.
   */
  public CLionGDBDebuggingFixture(@NotNull EXECUTION_FIXTURE fixture, @NotNull String testName) {
    super(DebuggerDriverKind.GDB, fixture, testName);
  }

  /**
   * Returns a GDB driver configuration for the fixture's project; a null configurator leaves the
   * command line exactly as the base configuration builds it.
   */
  @NotNull
  public DebuggerDriverConfiguration createDriverConfiguration(@Nullable Function.Mono<GeneralCommandLine> driverCommandLineConfigurator) {
    // Must run before getTestToolchain below, so the configuration is built from the updated
    // toolchain.
    CPPTestUtil.changeTestToolchain(CPPToolchains.Toolchain::setBundledOrToolSetGDB);
    // Terminal emulation is on only for a local, non-Windows host; a remote Linux host, for
    // example, gives false because isRemote() is true.
    boolean emulateTerminal = getEnvironment().getHostMachine().getOs() != OS.Windows && !getEnvironment().getHostMachine().isRemote();
    return new CLionGDBDriverConfiguration(myExecutionFixture.getProjectFixture().getProject(), CPPTestUtil.getTestToolchain(), false, emulateTerminal) {
      @Override
      @NotNull
      public GeneralCommandLine createDriverCommandLine(@NotNull DebuggerDriver driver,
                                                        @NotNull ArchitectureType architectureType) throws ExecutionException {
        GeneralCommandLine line = super.createDriverCommandLine(driver, architectureType);
        if (driverCommandLineConfigurator != null) {
          // The configurator's result replaces the line, so it may return the same object changed
          // or a new one.
          line = driverCommandLineConfigurator.fun(line);
        }
        return line;
      }
    };
  }

  /**
   * Only updates the test toolchain; no other session setting is changed here.
   */
  protected void configureDebugSessionSettings() {
    CPPTestUtil.changeTestToolchain(CPPToolchains.Toolchain::setBundledOrToolSetGDB);
  }

  @Override
  @NotNull
  public File getGdbserverExecutable() {
    // Updates the toolchain first so that the base lookup of gdbserver sees the GDB setup.
    CPPTestUtil.changeTestToolchain(CPPToolchains.Toolchain::setBundledOrToolSetGDB);
    File gdbserverExecutable = super.getGdbserverExecutable();
    return gdbserverExecutable;
  }

  /**
   * Wraps the remote parameters in a throwaway run configuration named "tmp" and starts it in
   * debug mode, passing the listeners through; the returned session comes straight from
   * startRunDebug.
   */
  @NotNull
  protected XDebugSession doConnectRemoteDebugSession(Project project, CidrRemoteDebugParameters params, XDebugSessionListener... listeners)
    throws Exception {

    CLionRemoteRunConfiguration configuration = new CLionRemoteRunConfiguration(project, "tmp");
    configuration.setParams(params);
    XDebugSession session =
      myExecutionFixture.startRunDebug(configuration, null, false, myExecutionFixture.DEBUG_STARTER, listeners);
    return session;
  }
}
