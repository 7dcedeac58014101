// Stand-in for the host platform's ReadAction: runs the computation under the application's read action.
package com.intellij.openapi.application;

import com.intellij.openapi.util.ThrowableComputable;
import org.jetbrains.annotations.NotNull;

public final class ReadAction {
  public static <T, E extends Throwable> T compute(@NotNull ThrowableComputable<? extends T, ? extends E> action) throws E {
    ThrowableComputable<T, E> computation = action::compute;
    return ApplicationManager.getApplication().runReadAction(computation);
  }

  /** The same as compute: the computation blocks until the read action can be taken. */
  public static <T, E extends Throwable> T computeBlocking(@NotNull ThrowableComputable<? extends T, ? extends E> action) throws E {
    return compute(action);
  }

  public static <E extends Throwable> void run(@NotNull com.intellij.util.ThrowableRunnable<E> action) throws E {
    ApplicationManager.getApplication().runReadAction((ThrowableComputable<Object, E>)() -> {
      action.run();
      return null;
    });
  }

  public static <T> @NotNull NonBlockingReadAction<T> nonBlocking(@NotNull java.util.concurrent.Callable<? extends T> task) {
    return new NonBlockingReadAction<>(task, null);
  }

  @FunctionalInterface
  public interface ThrowableRunnable<E extends Throwable> extends com.intellij.util.ThrowableRunnable<E> {
    @Override
    void run() throws E;
  }

  private ReadAction() {
  }
}
