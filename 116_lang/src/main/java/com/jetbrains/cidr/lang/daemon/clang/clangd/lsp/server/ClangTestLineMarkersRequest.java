/*
 * Asks the server for the run markers of the test cases in one file, filtered by a list of enabled
 * test framework names. `createPromise` builds a request whose parameters pair the document
 * identifier with those names. It wraps the request in a promise that declares a read of the
 * file's AST property. `sendRequestImpl` then passes the stored parameters unchanged to the
 * server's `clionTestLineMarkers` call, which returns a list of markers.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionTestLineMarkersParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionTestRunLineMarker;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.LocalWorkspaceFile;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangTestLineMarkersRequest
  extends ClangASTBasedRequest<ClionTestLineMarkersParams, List<ClionTestRunLineMarker>> {
  @NotNull
  public static ClangInteractionPromise<ClangTestLineMarkersRequest> createPromise(@NotNull final ClangDaemonContext context,
                                                                                   @NotNull final LocalWorkspaceFile wf,
                                                                                   @NotNull final TextDocumentIdentifier docIdent,
                                                                                   @NotNull final List<String> enabledFrameworksNames) {
    // The request is read-only on the file's AST, so this promise declares a read access to
    // `ClangProperty.Ast` at the workspace file URL and no writes.
    ClangInteractionPromise<ClangTestLineMarkersRequest> promise =
      new ClangInteractionPromiseImpl.Builder<>(new ClangTestLineMarkersRequest(wf.getUrl(), docIdent, enabledFrameworksNames))
        .addReadAccessedProperties(wf.getUrl(), ClangProperty.Ast)
        .create();
    return promise;
  }

  private ClangTestLineMarkersRequest(@NotNull final String astFileUrl,
                                      @NotNull final TextDocumentIdentifier docIdent,
                                      @NotNull List<String> enabledFrameworksNames) {
    // The document identifier and framework names are packed once into
    // `ClionTestLineMarkersParams`, and that object becomes the base request's `myParams`, which
    // `sendRequestImpl` sends as is.
    super(astFileUrl, new ClionTestLineMarkersParams(docIdent, enabledFrameworksNames));
  }

  @Nullable
  @Override
  protected CompletableFuture<List<ClionTestRunLineMarker>> sendRequestImpl(@NotNull final ClangServer server,
                                                                            @NotNull final ClangRemoteWorkspace ws) {
    // `clionTestLineMarkers` is a server method outside the standard text document service. It
    // receives the combined parameters built in the constructor.
    return server.clionTestLineMarkers(myParams);
  }
}
