package com.jetbrains.cidr.toolchains;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.diagnostic.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Helpers for running the tools of a toolchain.
 */
public final class CidrToolsUtil {
  private CidrToolsUtil() {
  }

  /**
   * True when the tool exited with code 0 in time; otherwise logs the command line and its error
   * output and returns false.
   */
  public static boolean checkSuccess(@NotNull GeneralCommandLine commandLine, @NotNull ProcessOutput output, @NotNull Logger log) {
    if (output.getExitCode() == 0 && !output.isTimeout() && !output.isCancelled()) return true;
    log.warn(commandLine.getCommandLineString() + " failed with exit code " + output.getExitCode() +
             (output.isTimeout() ? " (timed out)" : "") + ": " + output.getStderr());
    return false;
  }

  /** The command line with its exit code and output, for the log. */
  public static @NotNull String logInfo(@NotNull GeneralCommandLine commandLine, @NotNull ProcessOutput output) {
    return commandLine.getCommandLineString() + "\nexit code: " + output.getExitCode() +
           "\nstdout: " + output.getStdout() + "\nstderr: " + output.getStderr();
  }

  /** Milliseconds a short helper command (which, test, mktemp...) may take. */
  public static final int DEFAULT_COMMAND_TIMEOUT = 30_000;

  /**
   * A fresh temporary file name on the host, as mktemp -u prints it: nothing is created there.
   */
  public static @NotNull String generateTempFileName(@NotNull com.jetbrains.cidr.system.HostMachine host)
    throws com.intellij.execution.ExecutionException {
    assertUnixOnly(host.getOS());
    GeneralCommandLine command = new GeneralCommandLine("mktemp", "-u");
    ProcessOutput output = host.runProcess(command, DEFAULT_COMMAND_TIMEOUT);
    String name = output.getStdout().trim();
    if (!checkSuccess(command, output, com.jetbrains.cidr.system.RemoteHostUtil.LOG) || name.isEmpty()) {
      throw new com.intellij.execution.ExecutionException("Cannot generate a temporary file name on " + host.getHostId() + ": " + extractError(output));
    }
    return name;
  }

  /** Sends the signal (a name such as INT or KILL) to the process with kill on the host; the exit code of kill, -1 when it cannot run. */
  public static int sendUnixSignal(@NotNull com.jetbrains.cidr.system.HostMachine host, int pid, @NotNull String signalName) {
    GeneralCommandLine command = new GeneralCommandLine("kill", "-" + signalName, String.valueOf(pid));
    try {
      return host.runProcess(command, DEFAULT_COMMAND_TIMEOUT).getExitCode();
    }
    catch (com.intellij.execution.ExecutionException e) {
      com.jetbrains.cidr.system.RemoteHostUtil.LOG.warn("Cannot send " + signalName + " to " + pid + " on " + host.getHostId(), e);
      return -1;
    }
  }

  /** Commands that take Unix paths and tools fail early on other systems. */
  public static void assertUnixOnly(@NotNull com.intellij.util.system.OS os) {
    if (os == com.intellij.util.system.OS.Windows) throw new IllegalStateException("Only Unix hosts are supported here, got " + os);
  }

  /** The error output of a failed tool, else its standard output. */
  public static @NotNull String extractError(@NotNull ProcessOutput output) {
    String stderr = output.getStderr().trim();
    return stderr.isEmpty() ? output.getStdout().trim() : stderr;
  }

  /** Runs a command line somewhere (locally, on a remote host) and gives its output. */
  @FunctionalInterface
  public interface CommandRunner {
    @NotNull ProcessOutput run(@NotNull GeneralCommandLine commandLine) throws com.intellij.execution.ExecutionException;
  }

  public enum StatusCode { OK, WARNING, ERROR }

  /** The outcome of a check, with its message. */
  public static final class Status {
    public final @NotNull StatusCode code;
    public final @NotNull String message;

    public Status(@NotNull StatusCode code, @NotNull String message) {
      this.code = code;
      this.message = message;
    }

    public static @NotNull Status error(@NotNull String message) {
      return new Status(StatusCode.ERROR, message);
    }
  }

  /**
   * The developer directory xcode-select points to, or null when it cannot be run or gives none.
   */
  public static @org.jetbrains.annotations.Nullable java.io.File getXcodeSelect() {
    String path = com.intellij.execution.util.ExecUtil.execAndReadLine(new GeneralCommandLine("xcode-select", "--print-path"));
    return path == null || path.isBlank() ? null : new java.io.File(path.trim());
  }

  /**
   * The developer directory xcode-select points to on the environment's host, or null when it cannot be run or gives
   * none; the indicator cancels the run.
   */
  public static @org.jetbrains.annotations.Nullable java.io.File getXcodeSelect(@NotNull com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment environment,
                                                                               @org.jetbrains.annotations.Nullable com.intellij.openapi.progress.ProgressIndicator indicator) {
    try {
      ProcessOutput output = environment.getHostMachine().runProcess(new GeneralCommandLine("xcode-select", "--print-path"), indicator, 0);
      String path = output.getExitCode() == 0 ? output.getStdout().trim() : "";
      return path.isEmpty() ? null : new java.io.File(path);
    }
    catch (com.intellij.execution.ExecutionException e) {
      return null;
    }
  }

  /**
   * Runs the handler's process to its end and returns its output; a timeout of 0 or less means no limit. With an
   * indicator the run can be cancelled through it.
   */
  public static @NotNull ProcessOutput runProcess(@NotNull com.intellij.execution.process.CapturingProcessHandler handler,
                                                  @org.jetbrains.annotations.Nullable com.intellij.openapi.progress.ProgressIndicator indicator,
                                                  int timeout) {
    int limit = timeout > 0 ? timeout : -1;
    if (indicator != null) return handler.runProcessWithProgressIndicator(indicator, limit);
    return limit > 0 ? handler.runProcess(limit) : handler.runProcess();
  }

  /** The progress indicator of the task running on this thread, if any. */
  public static @org.jetbrains.annotations.Nullable com.intellij.openapi.progress.ProgressIndicator getProgressIndicator() {
    return com.intellij.openapi.progress.ProgressManager.getInstance().getProgressIndicator();
  }
}
