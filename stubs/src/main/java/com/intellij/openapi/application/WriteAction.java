// Stand-in for the host platform's WriteAction: runs code with write access to the model (here: runs it).
package com.intellij.openapi.application;

import org.jetbrains.annotations.NotNull;
import com.intellij.openapi.util.ThrowableComputable;

public final class WriteAction {
  private WriteAction() {
  }

  public static <E extends Throwable> void run(@NotNull ThrowableRunnable<E> action) throws E {
    action.run();
  }

  @FunctionalInterface
  public interface ThrowableRunnable<E extends Throwable> {
    void run() throws E;
  }

  public static <T, E extends Throwable> T compute(@NotNull ThrowableComputable<T, E> action) throws E {
    return action.compute();
  }
  public static <T, E extends Throwable> T computeAndWait(@NotNull ThrowableComputable<T, E> action) throws E {
    return action.compute();
  }

  public static <E extends Throwable> void runAndWait(@NotNull ThrowableRunnable<E> action) throws E {
    action.run();
  }
}
