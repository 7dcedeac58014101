package com.jetbrains.cidr.execution;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.CommandLineState;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/**
 * Starts the process of a run for a {@link CidrCommandLineState}.
 */
public abstract class CidrLauncher {
  public abstract @NotNull Project getProject();

  protected abstract @NotNull ProcessHandler createProcess(@NotNull CommandLineState state) throws ExecutionException;

  public @NotNull ProcessHandler startProcess(@NotNull CommandLineState state) throws ExecutionException {
    return createProcess(state);
  }
}
