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
}
