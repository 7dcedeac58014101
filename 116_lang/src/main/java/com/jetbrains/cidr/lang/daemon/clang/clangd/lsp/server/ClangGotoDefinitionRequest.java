/*
 * Asks the clang server for the definition of the symbol at a text position and turns the reply
 * into ClangSym results through the shared base-class conversion. createPromise wraps a request in
 * an interaction promise, and sendRequestImpl runs once a server and workspace are available.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangSym;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.LocalWorkspaceFile;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangGotoDefinitionRequest extends ClangGotoRequestBase {
  @NotNull
  public static ClangInteractionPromise<ClangGotoDefinitionRequest> createPromise(@NotNull ClangDaemonContext context,
                                                                                  @NotNull ClangGotoDefinitionRequest request) {
    // Registers the Ast property of the request's AST file URL as read-accessed, so the promise is
    // tied to that file's parsed state.
    ClangInteractionPromise promise = new ClangInteractionPromiseImpl.Builder<>(request).
      addReadAccessedProperties(request.getAstFileUrl(), ClangProperty.Ast).create();

    return promise;
  }

  public ClangGotoDefinitionRequest(@NotNull ClangDaemonContext context, @NotNull LocalWorkspaceFile wf, @NotNull TextDocumentPositionParams params) {
    super(context, wf, params);
  }

  @Override
  @Nullable
  protected CompletableFuture<List<ClangSym>> sendRequestImpl(@NotNull ClangServer server, @NotNull ClangRemoteWorkspace ws) {
    // The symbol list is converted when the server future completes; a null or empty list
    // completes with null.
    return server.clionDefinition(myParams).thenApply((symbols) -> super.collectResults(symbols));
  }
}
