package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import org.eclipse.lsp4j.ServerCapabilities;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * Runs requests against the clangd server, starting or restarting it when a request needs it.
 */
public interface ClangServerAccessor {
  boolean isRunningSynchronously();

  /**
   * Asks the server to shut down; completes with its exit code.
   */
  CompletableFuture<Integer> shutDown();

  /**
   * Stops the accessor for good; completes with the server's exit code.
   */
  @NotNull
  CompletableFuture<Integer> stop();

  @Nullable
  ServerCapabilities getCapabilities();

  /**
   * The process id of the running server; -1 when none runs or it is not known.
   */
  default int getServerPid() {
    return -1;
  }

  /**
   * Null when the accessor is stopped and the request was not taken.
   */
  @Nullable
  Future<?> post(@NotNull ClangRequest request);

  /**
   * The raw JSON-RPC end of the running server; null when no server is running.
   */
  default @Nullable org.eclipse.lsp4j.jsonrpc.Endpoint getRemoteEndpoint() {
    return null;
  }
}
