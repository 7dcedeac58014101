// Stand-in for the host platform's ProgressManager: cancellation checks of the running task.
package com.intellij.openapi.progress;

public class ProgressManager {
  private static final ProgressManager INSTANCE = new ProgressManager();

  public static ProgressManager getInstance() {
    return INSTANCE;
  }

  /** Throws ProcessCanceledException when the current thread was interrupted (its task cancelled). */
  public static void checkCanceled() throws ProcessCanceledException {
    if (Thread.currentThread().isInterrupted()) throw new ProcessCanceledException();
  }
}
