/*
 * Runs a supplier with a per-thread flag that tells code further down the call whether it may
 * block for real values or must use cached ones. canWaitInThisThread reads that flag. Outside any
 * execute call, it allows waiting off the dispatch thread or in unit-test mode.
 */
package com.jetbrains.cidr.execution.testing;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public final class OCTestExecution {
  private static final ThreadLocal<Boolean> ourCanWaitInThisThread = new ThreadLocal<>();

  public static <T> T executeWithCachedValuesFast(@NotNull Supplier<T> producer) {
    return execute(producer, false);
  }

  public static <T> T executeWithRealValuesSlow(@NotNull Supplier<T> producer) {
    return execute(producer, true);
  }

  private static <T> T execute(@NotNull Supplier<T> producer, boolean canWait) {
    // Nested execute calls on one thread are not supported; the inner call would trip this
    // assertion.
    assert ourCanWaitInThisThread.get() == null;

    ourCanWaitInThisThread.set(canWait);
    try {
      return producer.get();
    }
    finally {
      // Clearing in finally keeps the flag from leaking into later work on the same thread, even
      // when the supplier throws.
      ourCanWaitInThisThread.remove();
    }
  }

  public static boolean canWaitInThisThread() {
    Boolean canWait = ourCanWaitInThisThread.get();
    if (canWait != null) {
      return canWait;
    }

    Application application = ApplicationManager.getApplication();
    return !application.isDispatchThread() || application.isUnitTestMode();
  }
}
