// Stand-in for the host platform's ProcessInfo: one entry of a host's process list.
package com.intellij.execution.process;

import org.jetbrains.annotations.NotNull;

public class ProcessInfo {
  private final int pid;
  private final String commandLine;

  public ProcessInfo(int pid, @NotNull String commandLine) {
    this.pid = pid;
    this.commandLine = commandLine;
  }

  public int getPid() {
    return pid;
  }

  public @NotNull String getCommandLine() {
    return commandLine;
  }
}
