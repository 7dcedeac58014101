// Stand-in for the host platform's ProgressManager: the indicator of the current thread's job.
package com.intellij.openapi.progress;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProgressManager {
  private static final ProgressManager INSTANCE = new ProgressManager();
  private static final ThreadLocal<ProgressIndicator> CURRENT = new ThreadLocal<>();

  public static @NotNull ProgressManager getInstance() {
    return INSTANCE;
  }

  public static void checkCanceled() throws ProcessCanceledException {
    ProgressIndicator indicator = CURRENT.get();
    if (indicator != null) indicator.checkCanceled();
  }

  public @Nullable ProgressIndicator getProgressIndicator() {
    return CURRENT.get();
  }

  /** Runs the process with the indicator as the current thread's one. */
  public void runProcess(@NotNull Runnable process, @Nullable ProgressIndicator indicator) {
    ProgressIndicator previous = CURRENT.get();
    CURRENT.set(indicator);
    try {
      if (indicator != null) indicator.start();
      process.run();
    }
    finally {
      if (indicator != null) indicator.stop();
      CURRENT.set(previous);
    }
  }

  /** Runs the task in place with a fresh indicator. */
  public void run(@NotNull Task task) {
    ProgressIndicator indicator = new EmptyProgressIndicator();
    runProcess(() -> task.run(indicator), indicator);
  }
}
