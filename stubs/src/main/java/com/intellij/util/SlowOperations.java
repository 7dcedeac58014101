// Stand-in for the host platform's SlowOperations: marks code allowed to do slow work on the event thread; here it just runs it.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

public final class SlowOperations {
  private SlowOperations() {
  }

  public static <T extends Throwable> void allowSlowOperations(@NotNull ThrowableRunnable<T> runnable) throws T {
    runnable.run();
  }

  public static <T, E extends Throwable> T allowSlowOperations(@NotNull com.intellij.openapi.util.ThrowableComputable<T, E> computable) throws E {
    return computable.compute();
  }
}
