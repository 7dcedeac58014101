// Stand-in for the host platform's OSProcessHandler: starts a command line's process and reports its output and exit.
package com.intellij.execution.process;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.util.io.BaseOutputReader;
import org.jetbrains.annotations.NotNull;

public class OSProcessHandler extends BaseProcessHandler<Process> {
  public OSProcessHandler(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
    super(commandLine.createProcess(), commandLine.getCommandLineString());
  }

  public OSProcessHandler(@NotNull Process process, @NotNull String commandLine) {
    super(process, commandLine);
  }

  /**
   * How the output is read; subclasses choose, e.g. for a terminal process.
   */
  protected @NotNull BaseOutputReader.Options readerOptions() {
    return BaseOutputReader.Options.BLOCKING;
  }

  @Override
  public @NotNull java.io.OutputStream getProcessInput() {
    return myProcess.getOutputStream();
  }

  /** A handler that does not echo the command line it started. */
  public static class Silent extends OSProcessHandler {
    public Silent(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
      super(commandLine);
    }
  }
}
