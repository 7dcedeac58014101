// Stand-in for the host platform's BaseProcessHandler: holds a started process and its command line.
package com.intellij.execution.process;

import org.jetbrains.annotations.NotNull;

public abstract class BaseProcessHandler<T extends Process> {
  protected final T myProcess;
  private final String commandLine;

  protected BaseProcessHandler(@NotNull T process, @NotNull String commandLine) {
    myProcess = process;
    this.commandLine = commandLine;
  }

  public @NotNull T getProcess() {
    return myProcess;
  }

  public @NotNull String getCommandLine() {
    return commandLine;
  }

  public void destroyProcess() {
    myProcess.destroy();
  }

  public boolean isProcessTerminated() {
    return !myProcess.isAlive();
  }
}
