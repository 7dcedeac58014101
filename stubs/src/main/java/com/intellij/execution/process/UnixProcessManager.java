// Stand-in for the host platform's UnixProcessManager: signal numbers by name.
package com.intellij.execution.process;

import org.jetbrains.annotations.NotNull;

import java.util.Map;

public final class UnixProcessManager {
  /** The signals whose numbers POSIX fixes for every Unix. */
  private static final Map<String, Integer> PORTABLE_SIGNALS = Map.of(
    "HUP", 1, "INT", 2, "QUIT", 3, "ABRT", 6, "KILL", 9, "ALRM", 14, "TERM", 15);

  private UnixProcessManager() {
  }

  /** The number of a signal given as "SIGINT" or "INT"; -1 when it is not known. */
  public static int getSignalNumber(@NotNull String signalName) {
    String name = signalName.startsWith("SIG") ? signalName.substring(3) : signalName;
    return getPortableSignalNumber(name);
  }

  /** The number of one of the portable signals given without "SIG"; -1 for others. */
  public static int getPortableSignalNumber(@NotNull String signalName) {
    Integer number = PORTABLE_SIGNALS.get(signalName);
    return number == null ? -1 : number;
  }
}
