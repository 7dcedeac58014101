// Stand-in for the host platform's ExecutionManagerImpl: only the key that tags a run with its execution session.
package com.intellij.execution.impl;

import com.intellij.openapi.util.Key;

public final class ExecutionManagerImpl {
  public static final Key<Object> EXECUTION_SESSION_ID_KEY = Key.create("EXECUTION_SESSION_ID_KEY");

  private ExecutionManagerImpl() {
  }

  /** Stops the run's process. */
  public static void stopProcess(@org.jetbrains.annotations.Nullable com.intellij.execution.process.ProcessHandler processHandler) {
    if (processHandler != null && !processHandler.isProcessTerminated()) processHandler.destroyProcess();
  }
}
