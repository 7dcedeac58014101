// Stand-in for the host platform's ProcessWaitFor: waits for a process to end and reports its exit code.
package com.intellij.execution.process;

import org.jetbrains.annotations.NotNull;

import java.util.function.Consumer;

public class ProcessWaitFor {
  private final Process myProcess;
  private volatile Consumer<? super Integer> myCallback;

  public ProcessWaitFor(@NotNull Process process) {
    myProcess = process;
    myProcess.onExit().thenAccept(p -> {
      Consumer<? super Integer> callback = myCallback;
      if (callback != null) callback.accept(p.exitValue());
    });
  }

  /** The callback gets the exit code once the process has ended (at once if it has already). */
  public void setTerminationCallback(@NotNull Consumer<? super Integer> callback) {
    myCallback = callback;
    if (!myProcess.isAlive()) callback.accept(myProcess.exitValue());
  }
}
