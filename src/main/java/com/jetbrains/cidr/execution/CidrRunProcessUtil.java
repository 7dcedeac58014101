package com.jetbrains.cidr.execution;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.progress.ProgressIndicator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.intellij.execution.process.CapturingProcessRunner;

/**
 * Runs a started process to its end and collects what it printed.
 */
public final class CidrRunProcessUtil {
  private CidrRunProcessUtil() {
  }

  /**
   * Runs the process to its end through its handler, so that the handler's listeners (a console attached to it) hear its
   * output and end, and collects what it printed. It waits at most timeoutMs milliseconds (no limit when 0 or negative); a
   * process that runs longer, or whose indicator is cancelled, is destroyed and the output is marked as timed out or
   * cancelled.
   */
  public static @NotNull ProcessOutput runProcess(@NotNull BaseProcessHandler<?> handler,
                                                  @Nullable ProgressIndicator indicator,
                                                  int timeoutMs) throws ExecutionException {
    CapturingProcessRunner runner = new CapturingProcessRunner(handler);
    return indicator != null ? runner.runProcess(indicator, timeoutMs) : runner.runProcess(timeoutMs);
  }

  /** The progress indicator of the current thread, if any. */
  public static @Nullable ProgressIndicator getProgressIndicator() {
    return com.intellij.openapi.progress.ProgressManager.getInstance().getProgressIndicator();
  }

  /** How long reading a tool's version may take on a host of the given OS: longer on Windows, where tools start slowly. */
  public static @NotNull java.time.Duration getReadVersionTimeout(@NotNull com.intellij.util.system.OS os) {
    return java.time.Duration.ofSeconds(os == com.intellij.util.system.OS.Windows ? 60 : 30);
  }
}
