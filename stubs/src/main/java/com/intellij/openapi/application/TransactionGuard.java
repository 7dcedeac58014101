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
}
