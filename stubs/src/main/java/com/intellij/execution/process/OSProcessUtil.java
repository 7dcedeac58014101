// Stand-in for the host platform's OSProcessUtil: operating system process helpers.
package com.intellij.execution.process;

import org.jetbrains.annotations.NotNull;

public final class OSProcessUtil {
  private OSProcessUtil() {
  }

  /** Kills the process and every process it started. */
  public static void killProcessTree(@NotNull Process process) {
    process.descendants().forEach(ProcessHandle::destroyForcibly);
    process.destroyForcibly();
  }

  /** The process id of this JVM. */
  public static @NotNull String getApplicationPid() {
    return String.valueOf(ProcessHandle.current().pid());
  }
}
