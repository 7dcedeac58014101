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

  /** The number of a signal given as "SIGINT" or "INT", as this system's {@code kill -l} tells it; -1 when it is not known. */
  public static int getSignalNumber(@NotNull String signalName) {
    String name = signalName.startsWith("SIG") ? signalName.substring(3) : signalName;
    int portable = getPortableSignalNumber(name);
    if (portable != -1 || !name.matches("[A-Z0-9]+")) return portable;
    try {
      Process kill = new ProcessBuilder("/bin/kill", "-l", name).redirectErrorStream(true).start();
      String out = new String(kill.getInputStream().readAllBytes()).trim();
      if (kill.waitFor(10, java.util.concurrent.TimeUnit.SECONDS) && kill.exitValue() == 0 && out.matches("\\d+")) {
        return Integer.parseInt(out);
      }
    }
    catch (java.io.IOException ignored) {
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    return -1;
  }

  /** The number of one of the portable signals given without "SIG"; -1 for others. */
  public static int getPortableSignalNumber(@NotNull String signalName) {
    Integer number = PORTABLE_SIGNALS.get(signalName);
    return number == null ? -1 : number;
  }

  public static final int SIGKILL = 9;

  /** Sends SIGINT to the process and everything it started. */
  public static void sendSigIntToProcessTree(@NotNull Process process) {
    process.descendants().forEach(child -> sendSignal((int)child.pid(), 2));
    sendSignal((int)process.pid(), 2);
  }

  /** Sends the signal to the process with kill; the exit code of kill (0 when it was sent). */
  public static int sendSignal(int pid, int signal) {
    try {
      return new ProcessBuilder("kill", "-" + signal, String.valueOf(pid)).start().waitFor();
    }
    catch (java.io.IOException e) {
      return -1;
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return -1;
    }
  }
}
