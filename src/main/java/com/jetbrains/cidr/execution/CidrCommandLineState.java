/*
 * Connects the platform's run machinery to a CidrLauncher. When the run starts, CommandLineState
 * calls startProcess, which passes this state to the launcher so that it can read the run's
 * environment from it.
 */
package com.jetbrains.cidr.execution;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.CommandLineState;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import org.jetbrains.annotations.NotNull;

/**
 * The run state of a native run: its launcher starts the process.
 */
public class CidrCommandLineState extends CommandLineState {
  private final @NotNull CidrLauncher myLauncher;

  public CidrCommandLineState(@NotNull ExecutionEnvironment environment, @NotNull CidrLauncher launcher) {
    super(environment);
    myLauncher = launcher;
  }

  public @NotNull CidrLauncher getLauncher() {
    return myLauncher;
  }

  @Override
  protected @NotNull ProcessHandler startProcess() throws ExecutionException {
    // The launcher's handler is returned as is, and any ExecutionException it throws reaches the
    // caller.
    return myLauncher.startProcess(this);
  }
}
