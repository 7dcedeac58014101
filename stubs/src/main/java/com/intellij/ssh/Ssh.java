// Stand-in for the host platform's Ssh helpers.
package com.intellij.ssh;

import com.intellij.execution.configurations.GeneralCommandLine;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class Ssh {
  private static final Set<GeneralCommandLine> NOT_ESCAPED = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

  private Ssh() {
  }

  /** Marks the command line so that its arguments reach the remote shell unquoted. */
  public static void doNotEscapeArgs(@NotNull GeneralCommandLine commandLine) {
    NOT_ESCAPED.add(commandLine);
  }

  public static boolean isNotEscaped(@NotNull GeneralCommandLine commandLine) {
    return NOT_ESCAPED.contains(commandLine);
  }
}
