/*
 * Test fixture that makes GDB the debugger driver for CLion debugger tests. Each of the three GDB
 * entry points (driver configuration, session settings, gdbserver lookup) first switches the
 * shared test toolchain to its bundled or tool-set GDB, so the toolchain is right whichever of
 * them runs first. The driver configuration lets a test rewrite the GDB command line. Remote
 * sessions start through a temporary remote run configuration.
 */
package com.jetbrains.cidr.cpp.execution.debugger.gdb;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.openapi.project.Project;
import com.intellij.util.Function;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebugSessionListener;
import com.jetbrains.cidr.ArchitectureType;
import com.jetbrains.cidr.cpp.CPPTestCase;
import com.jetbrains.cidr.cpp.execution.debugger.CLionDebuggingFixture;
import com.jetbrains.cidr.cpp.execution.debugger.backend.CLionGDBDriverConfiguration;
import com.jetbrains.cidr.cpp.execution.remote.CLionRemoteRunConfiguration;
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains;
import com.jetbrains.cidr.execution.CidrExecutionFixture;
import com.jetbrains.cidr.execution.debugger.DebuggerDriverKind;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriverConfiguration;
import com.jetbrains.cidr.execution.debugger.remote.CidrRemoteDebugParameters;
import com.jetbrains.cidr.toolchains.OSType;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CLionGDBDebuggingFixture<EXECUTION_FIXTURE extends CidrExecutionFixture<?>> extends CLionDebuggingFixture<EXECUTION_FIXTURE> {
  public CLionGDBDebuggingFixture(@NotNull EXECUTION_FIXTURE fixture) {
    super(DebuggerDriverKind.GDB, fixture);
  }

  @Override
  public @NotNull DebuggerDriverConfiguration createDriverConfiguration(@Nullable Function.Mono<GeneralCommandLine> driverCommandLineConfigurator) {
    // The toolchain must be switched before getTestToolchain is read below, so the configuration
    // is built from a toolchain that already points at GDB.
    CPPTestCase.changeTestToolchain(CPPToolchains.Toolchain::setBundledOrToolSetGDB);
    // Terminal emulation is on only for a local, non-Windows host; a Windows host or any remote
    // host turns it off.
    final boolean emulateTerminal = getEnvironment().getHostMachine().getOSType() != OSType.WIN &&
                                    !getEnvironment().getHostMachine().isRemote();
      return new CLionGDBDriverConfiguration(myExecutionFixture.getProjectFixture().getProject(), CPPTestCase.getTestToolchain(), false, emulateTerminal) {
      @NotNull
      @Override
      public GeneralCommandLine createDriverCommandLine(@NotNull DebuggerDriver driver, @NotNull ArchitectureType architectureType) throws ExecutionException {
        // The base command line is built first and then optionally handed to the test's
        // configurator.
        GeneralCommandLine commandLine = super.createDriverCommandLine(driver, architectureType);
        if(driverCommandLineConfigurator != null){
          // The configurator may return a different command line object, so its result replaces
          // the local variable rather than being ignored.
          commandLine = driverCommandLineConfigurator.fun(commandLine);
        }
        return commandLine;
      }
    };
  }

  @Override
  protected void configureDebugSessionSettings() {
    CPPTestCase.changeTestToolchain(CPPToolchains.Toolchain::setBundledOrToolSetGDB);
  }

  @Override
  public @NotNull File getGdbserverExecutable() {
    // The toolchain is switched before the superclass resolves gdbserver, so the lookup goes
    // through the GDB-configured toolchain.
    CPPTestCase.changeTestToolchain(CPPToolchains.Toolchain::setBundledOrToolSetGDB);
    return super.getGdbserverExecutable();
  }

  @Override
  protected @NotNull XDebugSession doConnectRemoteDebugSession(Project project, CidrRemoteDebugParameters params, XDebugSessionListener... listeners) throws Exception {
    // A throwaway remote run configuration named "tmp" only carries the remote parameters into the
    // execution fixture's debug starter.
    final CLionRemoteRunConfiguration configuration = new CLionRemoteRunConfiguration(project, "tmp");
    configuration.setParams(params);
    // The caller's session listeners are passed straight through, so they are attached to the
    // session that is returned.
    final XDebugSession debugSession = myExecutionFixture.startRunDebug(configuration, null, false, myExecutionFixture.DEBUG_STARTER, listeners);
    return debugSession;
  };
}
