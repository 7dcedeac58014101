/*
 * Collects deferred requests as runnables and returns a future for each one straight away. The
 * future stays pending until runDeferred runs the queued runnables in the order they were added.
 * later completes its future with the supplier's value. laterAsync passes the future its supplier
 * returns, together with its own future, to ClangUtils.tie.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public final class ClangHeavyRequestBuilder {
  
  private final List<Runnable> myRequestsSuppliers = new ArrayList<>();
  
  @NotNull
  <T extends ClangInteraction> CompletableFuture<T> later(@NotNull Supplier<T> supplier) {
    CompletableFuture<T> future = new CompletableFuture<>();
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
  
  @NotNull
  <T extends ClangInteraction> CompletableFuture<T> laterAsync(@NotNull Supplier<@NotNull CompletableFuture<T>> supplier) {
    CompletableFuture<T> future = new CompletableFuture<>();
    myRequestsSuppliers.add(() -> {
      try {
        ClangUtils.tie(supplier.get(), future);
      } catch (Throwable thr) {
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
