package com.jetbrains.cidr.execution.debugger;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.filters.ConsoleFilterProvider;
import com.intellij.execution.filters.TextConsoleBuilder;
import com.intellij.xdebugger.XDebugSession;
import com.jetbrains.cidr.execution.RunParameters;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import org.jetbrains.annotations.NotNull;

/**
 * The debug process of a program started on this machine: the driver launches the program the installer of the run
 * parameters prepares, as the architecture the run parameters name.
 */
public class CidrLocalDebugProcess extends CidrDebugProcess {
  public CidrLocalDebugProcess(@NotNull RunParameters parameters,
                               @NotNull XDebugSession session,
                               @NotNull TextConsoleBuilder consoleBuilder,
                               @NotNull ConsoleFilterProvider backendFilterProvider) throws ExecutionException {
    super(parameters, session, consoleBuilder, backendFilterProvider);
  }

  @Override
  protected @NotNull DebuggerDriver.Inferior doLoadTarget(@NotNull DebuggerDriver driver) throws ExecutionException {
    RunParameters parameters = getRunParameters();
    assert parameters != null;
    return driver.loadForLaunch(parameters.getInstaller(), parameters.getArchitectureId());
  }
}
