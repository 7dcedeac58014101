package com.jetbrains.cidr.execution;

import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.execution.process.CapturingProcessRunner;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.progress.ProgressIndicator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs a process to its end and returns its captured output.
 */
public final class CidrRunProcessUtil {
  private CidrRunProcessUtil() {
  }

  /**
   * With an indicator the process stops when the indicator is cancelled; otherwise it stops after
   * timeoutMs milliseconds, and a timeout of zero or less waits without limit.
   */
  public static @NotNull ProcessOutput runProcess(@NotNull BaseProcessHandler<?> handler, @Nullable ProgressIndicator indicator,
                                                  int timeoutMs) {
    CapturingProcessRunner runner = new CapturingProcessRunner(handler);
    return indicator != null ? runner.runProcess(indicator) : runner.runProcess(timeoutMs);
  }
}
