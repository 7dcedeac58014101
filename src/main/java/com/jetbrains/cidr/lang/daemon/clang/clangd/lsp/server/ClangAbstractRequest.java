/*
 * A notification that also expects a reply, exposed to callers as myResponse. sendNotification
 * delegates to sendRequest and relays the server's result or error into myResponse. A null future
 * from sendRequest reports not-sent, and a thrown exception completes the response exceptionally.
 * A skip or failure completes the response with null, so callers waiting on getResponse() are
 * released rather than left waiting.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ClangAbstractRequest<T, R> extends ClangAbstractNotification<T> {
  @NotNull private final CompletableFuture<R> myResponse;

  protected ClangAbstractRequest(@NotNull T params) {
    // Creates a fresh future that the subclass's server call will later complete.
    this(params, new CompletableFuture<R>());
  }

  protected ClangAbstractRequest(@NotNull T params, @NotNull CompletableFuture<R> response) {
    super(params);
    myResponse = response;
  }

  @Override
  protected final boolean sendNotification(@NotNull ClangServer server) {
    try {
      CompletableFuture<R> future = sendRequest(server);
      // Returning null reports that nothing was sent and leaves myResponse pending for the
      // caller's skip or failure handling.
      if (future == null) return false;
      future.whenComplete((res, thr1) -> {
        if (thr1 != null) {
          myResponse.completeExceptionally(thr1);
        } else {
          myResponse.complete(res);
        }

      });
      return true;
    } catch (Throwable thr) {
      myResponse.completeExceptionally(thr);
      return false;
    }
  }

  @Override
  public void onSkipped() {
    // Completes with null rather than exceptionally, so waiters receive an empty result. This has
    // no effect if the response was already completed.
    myResponse.complete(null);
  }

  @Override
  protected void onFailure() {
    myResponse.complete(null);
  }

  @NotNull
  public CompletableFuture<R> getResponse() {
    return myResponse;
  }


  /* PROTECTED METHODS */

  @Nullable
  protected abstract CompletableFuture<R> sendRequest(@NotNull ClangServer server);
}
