// Stand-in for the host platform's ProgressIndicatorUtils: runs a computation with a time limit.
package com.intellij.openapi.progress.util;

import com.intellij.openapi.util.Computable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;

public final class ProgressIndicatorUtils {
  private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
    Thread thread = new Thread(r, "ProgressIndicatorUtils.withTimeout");
    thread.setDaemon(true);
    return thread;
  });

  private ProgressIndicatorUtils() {
  }

  /** The computation's result, or null when it did not finish within the time limit. */
  public static <T> @Nullable T withTimeout(long timeoutMillis, @NotNull Computable<T> computation) {
    // Runs on a separate daemon thread here, so the computation does not see the caller's current
    // indicator, and a timeout interrupts it; the platform runs it on the calling thread under an
    // indicator it cancels when time runs out.
    Future<T> future = EXECUTOR.submit(computation::compute);
    try {
      return future.get(timeoutMillis, TimeUnit.MILLISECONDS);
    }
    catch (TimeoutException e) {
      future.cancel(true);
      return null;
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return null;
    }
    catch (ExecutionException e) {
      Throwable cause = e.getCause();
      if (cause instanceof RuntimeException runtime) throw runtime;
      if (cause instanceof Error error) throw error;
      throw new RuntimeException(cause);
    }
  }

  public static boolean runWithWriteActionPriority(@NotNull Runnable action, @NotNull ProgressIndicator progressIndicator) {
    try {
      // Nothing cancels the action for a pending write action here, unlike the platform, so false
      // comes only when the action itself is cancelled.
      ProgressManager.getInstance().runProcess(action, progressIndicator);
      return true;
    }
    catch (ProcessCanceledException e) {
      return false;
    }
  }
  public static boolean runInReadActionWithWriteActionPriority(@NotNull Runnable action, @NotNull ProgressIndicator progressIndicator) {
    return runWithWriteActionPriority(() -> ApplicationManager.getApplication().runReadAction(action), progressIndicator);
  }
  public static boolean runInReadActionWithWriteActionPriority(@NotNull Runnable action) {
    return runInReadActionWithWriteActionPriority(action, new com.intellij.openapi.progress.EmptyProgressIndicator());
  }

  /** Throws ProcessCanceledException when the indicator is canceled, whatever the thread's cancellation checks. */
  public static void checkCancelledEvenWithPCEDisabled(@Nullable com.intellij.openapi.progress.ProgressIndicator indicator) {
    if (indicator != null && indicator.isCanceled()) throw new com.intellij.openapi.progress.ProcessCanceledException();
  }

  /** Lets pending write actions run first; there are none to wait for here. */
  public static void yieldToPendingWriteActions() {
  }

  /** Waits for the future, checking for cancellation while waiting; a failure of the computation is rethrown. */
  public static <T> T awaitWithCheckCanceled(@NotNull Future<T> future) {
    while (true) {
      ProgressManager.checkCanceled();
      try {
        return future.get(10, TimeUnit.MILLISECONDS);
      }
      catch (TimeoutException ignored) {
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new ProcessCanceledException(e);
      }
      catch (ExecutionException e) {
        throw e.getCause() instanceof RuntimeException r ? r : new RuntimeException(e.getCause());
      }
    }
  }
}
