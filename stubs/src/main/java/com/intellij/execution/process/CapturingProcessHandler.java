// Stand-in for the host platform's CapturingProcessHandler: starts a command line and keeps its output.
package com.intellij.execution.process;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;

public class CapturingProcessHandler extends BaseProcessHandler<Process> {
  private final ProcessOutput output = new ProcessOutput();

  public CapturingProcessHandler(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
    this(start(commandLine), commandLine.getCommandLineString());
  }

  public CapturingProcessHandler(@NotNull Process process, @NotNull String commandLine) {
    super(process, commandLine);
    addProcessListener(new ProcessListener() {
      @Override
      public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
        if (outputType == ProcessOutputTypes.STDERR) output.appendStderr(event.getText());
        else if (outputType == ProcessOutputTypes.STDOUT) output.appendStdout(event.getText());
      }

      @Override
      public void processTerminated(@NotNull ProcessEvent event) {
        output.setExitCode(event.getExitCode());
      }
    });
  }

  private static Process start(GeneralCommandLine commandLine) throws ExecutionException {
    try {
      return commandLine.createProcess();
    }
    catch (ExecutionException e) {
      throw new ProcessNotCreatedException(String.valueOf(e.getMessage()), e, commandLine);
    }
  }

  /** The output so far; complete once the process ended. */
  public @NotNull ProcessOutput getOutput() {
    return output;
  }

  /** Starts the process, waits for its end and gives its output. */
  public @NotNull ProcessOutput runProcess() {
    startNotify();
    waitFor();
    return output;
  }

  /** The adapter that would collect the output; subclasses may give one that keeps less. */
  protected @NotNull CapturingProcessAdapter createProcessAdapter(@NotNull ProcessOutput processOutput) {
    return new CapturingProcessAdapter(processOutput);
  }

  /** Starts the process and waits for its end; the indicator is not polled. */
  public @NotNull ProcessOutput runProcessWithProgressIndicator(@NotNull com.intellij.openapi.progress.ProgressIndicator indicator) {
    return runProcess();
  }

  /** Starts the process and waits at most [timeoutInMilliseconds] for its end; past it the process is stopped. */
  public @NotNull ProcessOutput runProcess(int timeoutInMilliseconds) {
    startNotify();
    if (!waitFor(timeoutInMilliseconds)) {
      output.setTimeout();
      destroyProcess();
    }
    return output;
  }

  /** Starts the process and waits at most [timeoutInMilliseconds] (no limit when negative) for its end; the indicator is not polled. */
  public @NotNull ProcessOutput runProcessWithProgressIndicator(@NotNull com.intellij.openapi.progress.ProgressIndicator indicator, int timeoutInMilliseconds) {
    return timeoutInMilliseconds < 0 ? runProcess() : runProcess(timeoutInMilliseconds);
  }

  /** The same handler, for processes whose start and output are not worth a log line. */
  public static class Silent extends CapturingProcessHandler {
    public Silent(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
      super(commandLine);
    }
  }
}
