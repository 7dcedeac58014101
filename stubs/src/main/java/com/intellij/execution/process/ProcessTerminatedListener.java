// Stand-in for the host platform's ProcessTerminatedListener: prints the exit code of a process when it ends.
package com.intellij.execution.process;

import org.jetbrains.annotations.NotNull;

public final class ProcessTerminatedListener {
  private ProcessTerminatedListener() {
  }

  public static void attach(@NotNull ProcessHandler processHandler) {
    processHandler.addProcessListener(new ProcessListener() {
      @Override
      public void processTerminated(@NotNull ProcessEvent event) {
        processHandler.notifyTextAvailable("\nProcess finished with exit code " + event.getExitCode() + "\n", ProcessOutputTypes.SYSTEM);
      }
    });
  }

  /** As {@link #attach(ProcessHandler)}; the project's console is the one the handler prints to. */
  public static void attach(@NotNull ProcessHandler processHandler, @org.jetbrains.annotations.Nullable com.intellij.openapi.project.Project project) {
    attach(processHandler);
  }
}
