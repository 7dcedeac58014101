// Stand-in for the host platform's ProgressManager: the progress indicator of the current thread.
package com.intellij.openapi.progress;

import org.jetbrains.annotations.Nullable;

public class ProgressManager {
  private static final ThreadLocal<ProgressIndicator> CURRENT = new ThreadLocal<>();

  /** Throws ProcessCanceledException when the current thread's indicator was cancelled. */
  public static void checkCanceled() {
    ProgressIndicator indicator = CURRENT.get();
    if (indicator != null && indicator.isCanceled()) throw new ProcessCanceledException();
  }

  public static @Nullable ProgressIndicator getGlobalProgressIndicator() {
    return CURRENT.get();
  }
}
