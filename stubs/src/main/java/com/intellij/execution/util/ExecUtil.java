// Stand-in for the host platform's ExecUtil: runs a command line and reads its output.
package com.intellij.execution.util;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ExecUtil {
  private ExecUtil() {
  }

  public static @NotNull ProcessOutput execAndGetOutput(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
    return new CapturingProcessHandler(commandLine).runProcess();
  }

  /** The first line the command prints, or null when it cannot run or prints nothing. */
  public static @Nullable String execAndReadLine(@NotNull GeneralCommandLine commandLine) {
    try {
      java.util.List<String> lines = execAndGetOutput(commandLine).getStdoutLines();
      return lines.isEmpty() ? null : lines.get(0);
    }
    catch (ExecutionException e) {
      return null;
    }
  }

  /** Runs the command and waits at most the timeout for its end (then it is destroyed and the output marked as timed out). */
  public static @NotNull ProcessOutput execAndGetOutput(@NotNull GeneralCommandLine commandLine, int timeoutInMilliseconds) throws ExecutionException {
    return new CapturingProcessHandler(commandLine).runProcess(timeoutInMilliseconds);
  }

  public static @org.jetbrains.annotations.NotNull String getOsascriptPath() {
    return "/usr/bin/osascript";
  }
}
