// Stand-in for the host platform's ColoredProcessHandler: runs a command line and passes its output on (ANSI colours are not decoded here).
package com.intellij.execution.process;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import org.jetbrains.annotations.NotNull;

public class ColoredProcessHandler extends KillableColoredProcessHandler {
  public ColoredProcessHandler(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
    super(commandLine);
  }
}
