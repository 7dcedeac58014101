// Stand-in for the host platform's ProcessOutput: the captured output and exit code of a process.
package com.intellij.execution.process;

import org.jetbrains.annotations.NotNull;

import java.util.Arrays;
import java.util.List;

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

  public ProcessOutput(@NotNull String stdout, @NotNull String stderr, int exitCode, boolean timeout, boolean cancelled) {
    this.stdout.append(stdout);
    this.stderr.append(stderr);
    this.exitCode = exitCode;
    this.timeout = timeout;
    this.cancelled = cancelled;
  }

  public void appendStdout(String text) {
    stdout.append(text);
  }

  public void appendStderr(String text) {
    stderr.append(text);
  }

  public @NotNull String getStdout() {
    return stdout.toString();
  }

  public @NotNull String getStderr() {
    return stderr.toString();
  }

  public @NotNull List<String> getStdoutLines() {
    // Inner empty lines stay here, and an empty stdout gives one empty string; the platform's
    // no-argument form drops empty lines and gives an empty list.
    return Arrays.asList(getStdout().split("\r?\n"));
  }

  /** The lines of stdout (a last line break ends the last line); empty lines are dropped only when asked. */
  public @NotNull List<String> getStdoutLines(boolean excludeEmptyLines) {
    List<String> lines = new java.util.ArrayList<>(Arrays.asList(getStdout().split("\r?\n", -1)));
    if (lines.get(lines.size() - 1).isEmpty()) lines.remove(lines.size() - 1);
    if (excludeEmptyLines) lines.removeIf(String::isEmpty);
    return lines;
  }

  public int getExitCode() {
    return exitCode == null ? -1 : exitCode;
  }

  public void setExitCode(int exitCode) {
    this.exitCode = exitCode;
  }

  public boolean isExitCodeSet() {
    return exitCode != null;
  }

  public boolean isTimeout() {
    return timeout;
  }

  public void setTimeout() {
    timeout = true;
  }

  public boolean isCancelled() {
    return cancelled;
  }

  public void setCancelled() {
    cancelled = true;
  }

  public boolean checkSuccess(@NotNull com.intellij.openapi.diagnostic.Logger logger) {
    if (getExitCode() != 0 || isTimeout() || isCancelled()) {
      logger.info("Process failed: exit code " + getExitCode() + (isTimeout() ? ", timed out" : "") + ", stderr: " + getStderr());
      return false;
    }
    return true;
  }

  public @NotNull List<String> getStderrLines() {
    String text = getStderr();
    // Inner empty lines stay here; the platform's no-argument form drops them.
    return text.isEmpty() ? java.util.List.of() : Arrays.asList(text.split("\r?\n"));
  }
}
