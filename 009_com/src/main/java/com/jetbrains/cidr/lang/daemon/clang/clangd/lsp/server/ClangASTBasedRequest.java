/*
 * Gates an LSP request on one file's AST. sendRequest is final and returns null unless the remote
 * workspace reports that file as parsed; the base class treats null as a rejection. Only a parsed
 * file reaches sendRequestImpl.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ClangASTBasedRequest<P, R> extends ClangAbstractRequest<P, R> {
  @NotNull private final String myAstFileUrl;

  ClangASTBasedRequest(@NotNull String astFileUrl, @NotNull P params) {
    super(params);
    myAstFileUrl = astFileUrl;
  }

  @NotNull
  public String getAstFileUrl() {
    return myAstFileUrl;
  }

  @Override
  @Nullable
  protected final CompletableFuture<R> sendRequest(@NotNull ClangServer server, @NotNull ClangRemoteWorkspace ws) {
    if (!ws.isParsed(myAstFileUrl)) {
      return null;
    }
    return sendRequestImpl(server, ws);
  }

  @Nullable
  protected abstract CompletableFuture<R> sendRequestImpl(@NotNull ClangServer server, @NotNull ClangRemoteWorkspace ws);
}
