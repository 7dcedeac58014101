package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.intellij.openapi.Disposable;
import com.jetbrains.cidr.lang.daemon.clang.clangd.connector.ServerConnection;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.client.ClangClient;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.function.Consumer;

/**
 * Binds a client and a server proxy to the streams of a connection.
 */
public interface ClangClientServerProvider {
  @Nullable
  ClientServerEndpoints bind(@NotNull ClangDaemonContext context,
                             @NotNull ServerConnection connection,
                             @NotNull Consumer<String> errorsHandler,
                             @NotNull Consumer<String> outgoingLogger,
                             @NotNull Consumer<String> incomingLogger);

  /**
   * Both ends of one connection; disposing them stops reading the streams.
   */
  interface ClientServerEndpoints extends Disposable {
    @NotNull
    ClangServer getServer();

    @NotNull
    ClangClient getClient();

    /**
     * The raw JSON-RPC end of the server, for messages the typed server has no method for.
     */
    default @Nullable org.eclipse.lsp4j.jsonrpc.Endpoint getRemoteEndpoint() {
      return null;
    }
  }
}
