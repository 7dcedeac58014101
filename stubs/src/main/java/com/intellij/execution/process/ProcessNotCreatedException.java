// Stand-in for the host platform's ProcessNotCreatedException: a process that could not be started.
package com.intellij.execution.process;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import org.jetbrains.annotations.NotNull;

public class ProcessNotCreatedException extends ExecutionException {
  private final GeneralCommandLine commandLine;

  public ProcessNotCreatedException(@NotNull String message, @NotNull GeneralCommandLine commandLine) {
    super(message);
    this.commandLine = commandLine;
  }

  public ProcessNotCreatedException(@NotNull String message, @NotNull Throwable cause, @NotNull GeneralCommandLine commandLine) {
    super(message, cause);
    this.commandLine = commandLine;
  }

  public @NotNull GeneralCommandLine getCommandLine() {
    return commandLine;
  }
}
