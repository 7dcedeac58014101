// Stand-in for the host platform's PtyCommandLine: a command line meant to run in a pseudo-terminal (here started as a plain process).
package com.intellij.execution.configurations;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public class PtyCommandLine extends GeneralCommandLine {
  private boolean myConsoleMode = true;

  public PtyCommandLine() {
  }

  public PtyCommandLine(@NotNull List<String> command) {
    super(command);
  }

  public @NotNull PtyCommandLine withConsoleMode(boolean consoleMode) {
    myConsoleMode = consoleMode;
    return this;
  }

  public boolean isConsoleMode() {
    return myConsoleMode;
  }

  private boolean myUseCygwinLaunch;

  /** Whether programs are run in a pseudo-terminal; off here, where processes are started plainly. */
  public static boolean isEnabled() {
    return false;
  }

  public @NotNull PtyCommandLine withUseCygwinLaunch(boolean useCygwinLaunch) {
    myUseCygwinLaunch = useCygwinLaunch;
    return this;
  }

  public boolean isUseCygwinLaunch() {
    return myUseCygwinLaunch;
  }

  /** A copy of the command line: its program, arguments, working directory and environment. */
  public PtyCommandLine(@NotNull GeneralCommandLine original) {
    setExePath(original.getExePath());
    withParameters(original.getParametersList().getList());
    withWorkDirectory(original.getWorkDirectory());
    withEnvironment(original.getEnvironment());
    withParentEnvironmentType(original.getParentEnvironmentType());
  }
}
