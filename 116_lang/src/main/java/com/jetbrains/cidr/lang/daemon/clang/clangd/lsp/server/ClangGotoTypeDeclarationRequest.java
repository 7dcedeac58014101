/*
 * Asks the clang server for the type declaration at a text position and returns the matching
 * ClangSym entries. As with the definition request, callers build it through createPromise, which
 * registers a read of the file's Ast property, and its reply goes through the base-class
 * collectResults.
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

public class ClangGotoTypeDeclarationRequest extends ClangGotoRequestBase {
  public ClangGotoTypeDeclarationRequest(@NotNull ClangDaemonContext context, @NotNull LocalWorkspaceFile wf, @NotNull TextDocumentPositionParams params) {
    super(context, wf, params);
  }

  @NotNull
  public static ClangInteractionPromise<ClangGotoTypeDeclarationRequest> createPromise(@NotNull ClangDaemonContext context,
                                                                                       @NotNull ClangGotoTypeDeclarationRequest request) {
    // Registers the Ast property of the request's AST file URL as read-accessed before the request
    // can run.
    ClangInteractionPromise promise =
      new ClangInteractionPromiseImpl.Builder<>(request).addReadAccessedProperties(request.getAstFileUrl(), ClangProperty.Ast).create();

    return promise;
  }

  @Override
  @Nullable
  protected CompletableFuture<List<ClangSym>> sendRequestImpl(@NotNull ClangServer server, @NotNull ClangRemoteWorkspace ws) {
    // Converts the server's symbol list on completion; a null or empty list completes the future
    // with null.
    return server.clionTypeDeclaration(myParams).thenApply((symbols) -> {
      return super.collectResults(symbols);
    });
  }
}
