// Stand-in for the host platform's KillableColoredProcessHandler: runs a command and reports its output; it can be stopped.
package com.intellij.execution.process;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import org.jetbrains.annotations.NotNull;

public class KillableColoredProcessHandler extends BaseProcessHandler<Process> {
  public KillableColoredProcessHandler(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
    super(commandLine.createProcess(), commandLine.getCommandLineString());
  }
}
