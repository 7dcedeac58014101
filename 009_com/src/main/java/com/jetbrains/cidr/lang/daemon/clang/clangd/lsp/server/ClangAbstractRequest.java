/*
 * Turns a notification into a request that has a result. While sendRequest runs, a server listener
 * collects the ids of the requests issued, and cancel later sends "$/cancelRequest" for each of
 * them. The subclass's future is mirrored into myResponse, which skip and rejection complete with
 * null.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ClangAbstractRequest<T, R> extends ClangAbstractNotification<T> {
  @NotNull private final CompletableFuture<R> myResponse;
  @NotNull private final List<String> myRequestIds = new ArrayList<>();

  protected ClangAbstractRequest(@NotNull T params) {
    this(params, new CompletableFuture<>());
  }

  protected ClangAbstractRequest(@NotNull T params, @NotNull CompletableFuture<R> response) {
    super(params);
    myResponse = response;
  }

  @Override
  protected final boolean sendNotification(@NotNull ClangServer server, @NotNull ClangRemoteWorkspace ws) {
    // The listener is detached in finally, so ids are captured only during this call, even if
    // sending throws.
    final Consumer<String> idsConsumer = id -> myRequestIds.add(id);
    try {
      server.attachRequestsListener(idsConsumer);
      final CompletableFuture<R> future = sendRequest(server, ws);
      // Returning false makes send call onRejected, which completes the response with null.
      if (future == null) {
        return false;
      }

      future.whenComplete((res, thr) -> {
        if (thr != null) {
          myResponse.completeExceptionally(thr);
        }
        else {
          myResponse.complete(res);
        }
      });

      return true;
    }
    catch (Throwable thr) {
      // The response fails with the exception; the later complete(null) from onRejected cannot
      // change a future that is already completed.
      myResponse.completeExceptionally(thr);
      return false;
    }
    finally {
      server.detachRequestsListener(idsConsumer);
    }
  }

  @NotNull
  public ClangInteraction cancel() {
    return ClangInteraction.newInteraction(ClangInteractionType.CancelRequest)
                           .action(server -> {
                             // The id list is read when the cancel action runs, not when cancel is
                             // called, and one message is sent for each collected id.
                             for (String id : myRequestIds) {
                               HashMap<String, String> params = new HashMap<>(2);
                               params.put("id", id);
                               server.getRemoteEndpoint().notify("$/cancelRequest", params);
                             }
                           })
                           .create();
  }

  @Override
  public void onSkipped(@NotNull ClangRemoteWorkspace ws) {
    myResponse.complete(null);
  }

  @Override
  public void onRejected() {
    myResponse.complete(null);
  }

  @Override
  public boolean requiresRecover() {
    return true;
  }

  @NotNull
  public CompletableFuture<R> getResponse() {
    return myResponse;
  }

  @Nullable
  protected abstract CompletableFuture<R> sendRequest(@NotNull ClangServer server, @NotNull ClangRemoteWorkspace ws);

}
