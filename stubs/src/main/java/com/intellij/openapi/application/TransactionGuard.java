// Stand-in for the host platform's TransactionGuard: runs model-changing code; here it runs it at once.
package com.intellij.openapi.application;

import org.jetbrains.annotations.NotNull;

public class TransactionGuard {
  private static final TransactionGuard INSTANCE = new TransactionGuard();

  public static @NotNull TransactionGuard getInstance() {
    return INSTANCE;
  }

  public void submitTransactionAndWait(@NotNull Runnable runnable) {
    runnable.run();
  }

  public static void submitTransaction(@NotNull com.intellij.openapi.Disposable parentDisposable, @NotNull Runnable transaction) {
    transaction.run();
  }

  /** Runs the transaction later on the event thread unless the parent is disposed by then. */
  public void submitTransactionLater(@NotNull com.intellij.openapi.Disposable parentDisposable, @NotNull Runnable transaction) {
    ApplicationManager.getApplication().invokeLater(() -> {
      if (!com.intellij.openapi.util.Disposer.isDisposed(parentDisposable)) transaction.run();
    });
  }
}
