// Stand-in for the host platform's WriteAction: runs code with write access to the model (here: runs it).
package com.intellij.openapi.application;

import org.jetbrains.annotations.NotNull;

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
}
