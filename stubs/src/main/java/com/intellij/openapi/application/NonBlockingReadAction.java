// Stand-in for the host platform's NonBlockingReadAction: a computation run under a read action on a background
// executor, whose result is then handed to the event thread.
package com.intellij.openapi.application;

import com.intellij.openapi.util.ThrowableComputable;
import org.jetbrains.annotations.NotNull;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

public final class NonBlockingReadAction<T> {
  private final Callable<? extends T> myComputation;
  private final Consumer<? super T> myUiConsumer;

  NonBlockingReadAction(@NotNull Callable<? extends T> computation, Consumer<? super T> uiConsumer) {
    myComputation = computation;
    myUiConsumer = uiConsumer;
  }

  public @NotNull NonBlockingReadAction<T> finishOnUiThread(@NotNull ModalityState modality, @NotNull Consumer<? super T> uiThreadAction) {
    return new NonBlockingReadAction<>(myComputation, uiThreadAction);
  }

  public @NotNull CompletableFuture<T> submit(@NotNull Executor backgroundThreadExecutor) {
    return CompletableFuture.supplyAsync(() -> {
      T result = ApplicationManager.getApplication().runReadAction((ThrowableComputable<T, RuntimeException>)() -> {
        try {
          return myComputation.call();
        }
        catch (RuntimeException e) {
          throw e;
        }
        catch (Exception e) {
          throw new IllegalStateException(e);
        }
      });
      if (myUiConsumer != null) ApplicationManager.getApplication().invokeLater(() -> myUiConsumer.accept(result));
      return result;
    }, backgroundThreadExecutor);
  }

  /** Ties the computation to the disposable; here the computation runs once and is not cancelled. */
  public @NotNull NonBlockingReadAction<T> expireWith(@NotNull com.intellij.openapi.Disposable parentDisposable) {
    return this;
  }

  /** Waits for indexing to end before running; nothing is indexed here, so it runs at once. */
  public @NotNull NonBlockingReadAction<T> inSmartMode(@NotNull com.intellij.openapi.project.Project project) {
    return this;
  }

  /** Runs the computation under the given indicator; here the computation runs once and is not cancelled. */
  public @NotNull NonBlockingReadAction<T> wrapProgress(@NotNull com.intellij.openapi.progress.ProgressIndicator indicator) {
    return this;
  }

  /** Waits for the project's documents to be committed; they always are here, so it runs at once. */
  public @NotNull NonBlockingReadAction<T> withDocumentsCommitted(@NotNull com.intellij.openapi.project.Project project) {
    return this;
  }

  /** Drops earlier runs with the same keys; each run here is kept. */
  public @NotNull NonBlockingReadAction<T> coalesceBy(Object @NotNull ... equality) {
    return this;
  }

  /** Drops the result when the condition holds before it is handed on. */
  public @NotNull NonBlockingReadAction<T> expireWhen(@NotNull java.util.function.BooleanSupplier expireCondition) {
    Consumer<? super T> uiConsumer = myUiConsumer;
    return new NonBlockingReadAction<>(() -> expireCondition.getAsBoolean() ? null : myComputation.call(),
                                       uiConsumer == null ? null : result -> { if (!expireCondition.getAsBoolean()) uiConsumer.accept(result); });
  }
}
