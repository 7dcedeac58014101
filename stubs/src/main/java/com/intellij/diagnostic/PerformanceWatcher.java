// Stand-in for the host platform's PerformanceWatcher: prints a thread dump.
package com.intellij.diagnostic;

import org.jetbrains.annotations.NotNull;

import java.util.Map;

public final class PerformanceWatcher {
  public static void dumpThreadsToConsole(@NotNull String message) {
    System.err.println(message);
    // Prints names and frames only; the platform's dump also shows each thread's state.
    for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
      System.err.println("\"" + entry.getKey().getName() + "\"");
      for (StackTraceElement element : entry.getValue()) System.err.println("\tat " + element);
    }
  }
}
