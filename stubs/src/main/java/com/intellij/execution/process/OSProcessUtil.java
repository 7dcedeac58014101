// Stand-in for the host platform's OSProcessUtil: operating system process helpers.
package com.intellij.execution.process;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public final class OSProcessUtil {
  private OSProcessUtil() {
  }

  /**
   * Kills the process and every process it started. On Unix each process is stopped (SIGSTOP) before its children are
   * listed, so none of them starts another one unseen between the listing and the kill.
   */
  public static void killProcessTree(@NotNull Process process) {
    int stop = UnixProcessManager.getSignalNumber("STOP");
    List<ProcessHandle> tree = new ArrayList<>(List.of(process.toHandle()));
    if (stop == -1) tree.addAll(process.descendants().toList());
    for (int i = 0; stop != -1 && i < tree.size(); i++) {
      UnixProcessManager.sendSignal((int)tree.get(i).pid(), stop);
      tree.addAll(tree.get(i).children().toList());
    }
    tree.forEach(ProcessHandle::destroyForcibly);
  }

  /** The process id of this JVM. */
  public static @NotNull String getApplicationPid() {
    return String.valueOf(ProcessHandle.current().pid());
  }
}
