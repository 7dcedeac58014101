/*
 * Asks the server for a token dump at a position in a file, answered from that file's parsed AST.
 * The promise takes only read access to the AST, so it can run alongside other readers but not
 * during a reparse.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;

import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangDumpTokensRequest extends ClangASTBasedRequest<TextDocumentPositionParams, String> {
  /**
   * The context is not used; the lock depends only on the request's AST url.
   */
  public static @NotNull ClangInteractionPromise<ClangDumpTokensRequest> createPromise(@NotNull ClangDaemonContext context,
                                                                                       @NotNull ClangDumpTokensRequest request) {
    // The url is that of the AST the tokens come from, so the lock matches the reparses' url
    // keys.
    String url = request.getAstFileUrl();
    return new ClangInteractionPromiseImpl.Builder<>(request)
      .addReadAccessedProperties(url, ClangProperty.Ast)
      .create();
  }

  /**
   * astFileUrl becomes the base request's AST url, the key the lock in createPromise reads.
   */
  public ClangDumpTokensRequest(@NotNull String astFileUrl, @NotNull TextDocumentPositionParams params) {
    super(astFileUrl, params);
  }

  @Override
  protected @Nullable CompletableFuture<String> sendRequestImpl(@NotNull ClangServer server, @NotNull ClangRemoteWorkspace ws) {
    // The params go to the server unchanged; the workspace is not consulted.
    return server.clionDumpTokens(myParams);
  }

  @Override
  public @NotNull ClangInteractionType getType() {
    return ClangInteractionType.DumpTokens;
  }
}
