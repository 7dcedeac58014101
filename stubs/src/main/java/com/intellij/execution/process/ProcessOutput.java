// Stand-in for the host platform's ProcessOutput: what a finished process printed and how it ended.
package com.intellij.execution.process;

import org.jetbrains.annotations.NotNull;

public class ProcessOutput {
  private final StringBuilder stdout = new StringBuilder();
  private final StringBuilder stderr = new StringBuilder();
  private Integer exitCode;
  private boolean timeout;
  private boolean cancelled;

  public ProcessOutput() {
  }

  public ProcessOutput(int exitCode) {
    this.exitCode = exitCode;
  }

  public void appendStdout(@NotNull String text) {
    stdout.append(text);
  }

  public void appendStderr(@NotNull String text) {
    stderr.append(text);
  }

  public @NotNull String getStdout() {
    return stdout.toString();
  }

  public @NotNull String getStderr() {
    return stderr.toString();
  }

  public void setExitCode(int exitCode) {
    this.exitCode = exitCode;
  }

  public int getExitCode() {
    return exitCode == null ? -1 : exitCode;
  }

  public void setTimeout() {
    timeout = true;
  }

  public boolean isTimeout() {
    return timeout;
  }

  public void setCancelled() {
    cancelled = true;
  }

  public boolean isCancelled() {
    return cancelled;
  }
}
