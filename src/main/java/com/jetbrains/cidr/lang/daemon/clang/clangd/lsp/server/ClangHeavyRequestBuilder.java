/*
 * Collects request factories to run later. later registers a supplier and returns a future at
 * once. runDeferred invokes the registered suppliers in registration order, completing each future
 * with the built request or with the thrown error.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public final class ClangHeavyRequestBuilder {
  private final List<Runnable> myRequestsSuppliers = new ArrayList<>();

  @NotNull
  <T extends ClangRequest> CompletableFuture<T> later(@NotNull Supplier<T> supplier) {
    CompletableFuture<T> future = new CompletableFuture<>();
    // Catching Throwable keeps one failing supplier from stopping the rest of runDeferred; that
    // supplier's future fails instead.
    myRequestsSuppliers.add(() -> {
      try {
        future.complete(supplier.get());
      }
      catch (Throwable thr) {
        future.completeExceptionally(thr);
      }
    });
    return future;
  }

  public void runDeferred() {
    for (Runnable runnable : myRequestsSuppliers) {
      runnable.run();
    }
  }
}
