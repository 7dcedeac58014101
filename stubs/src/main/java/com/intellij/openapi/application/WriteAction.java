// Stand-in for the host platform's WriteAction: runs code with write access to the model (the application's write action).
package com.intellij.openapi.application;

import org.jetbrains.annotations.NotNull;
import com.intellij.openapi.util.ThrowableComputable;

public final class WriteAction {
  private WriteAction() {
  }

  public static <E extends Throwable> void run(@NotNull ThrowableRunnable<E> action) throws E {
    compute(() -> {
      action.run();
      return null;
    });
  }

  @FunctionalInterface
  public interface ThrowableRunnable<E extends Throwable> {
    void run() throws E;
  }

  public static <T, E extends Throwable> T compute(@NotNull ThrowableComputable<T, E> action) throws E {
    Application application = ApplicationManager.getApplication();
    return application == null ? action.compute() : application.runWriteAction(action);
  }
  /**
   * Runs on the calling thread, unlike the platform's, which hands it to the event thread and
   * waits.
   */
  public static <T, E extends Throwable> T computeAndWait(@NotNull ThrowableComputable<T, E> action) throws E {
    return compute(action);
  }

  public static <E extends Throwable> void runAndWait(@NotNull ThrowableRunnable<E> action) throws E {
    run(action);
  }
}
