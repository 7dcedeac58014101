package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;

import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangDumpASTRequest extends ClangASTBasedRequest<TextDocumentPositionParams, String> {
  public static @NotNull ClangInteractionPromise<ClangDumpASTRequest> create(@NotNull ClangDaemonContext context,
                                @NotNull ClangDumpASTRequest request) {
    // Like the other AST requests, the lock uses the url of the AST it reads and needs only read
    // access.
    String url = request.getAstFileUrl();
    return new ClangInteractionPromiseImpl.Builder<>(request)
      .addReadAccessedProperties(url, ClangProperty.Ast)
      .create();
  }

  /**
   * astFileUrl goes to the base request and is also what the lock in create uses.
   */
  public ClangDumpASTRequest(@NotNull String astFileUrl, @NotNull TextDocumentPositionParams params) {
    super(astFileUrl, params);
  }

  @Override
  public @NotNull ClangInteractionType getType() {
    return ClangInteractionType.DumpAST;
  }

  @Override
  protected @Nullable CompletableFuture<String> sendRequestImpl(@NotNull ClangServer server, @NotNull ClangRemoteWorkspace ws) {
    return server.clionDumpAST(myParams);
  }
}
