/*
 * Asks clangd for CLion line markers within a range of a document, returning the marker list as a
 * future. The promise built by createPromise declares read access to the file's Ast property. A
 * flag fixed at creation picks either the fast or the slow marker method on the server.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionLineMarker;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionLineMarkersParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.LocalWorkspaceFile;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangClionLineMarkersRequest extends ClangASTBasedRequest<ClionLineMarkersParams, List<ClionLineMarker>> {

  /**
   * Set once in the constructor and read on each send to pick clionFastLineMarkers or
   * clionSlowLineMarkers.
   */
  private final boolean myFastLineMarkers;

  public static @NotNull ClangInteractionPromise<ClangClionLineMarkersRequest> createPromise(@NotNull ClangDaemonContext context,
                                                                                             @NotNull LocalWorkspaceFile wf,
                                                                                             @NotNull final TextDocumentIdentifier docIdent,
                                                                                             @NotNull final Range lspRange,
                                                                                             final boolean fast) {
    // Only read access to Ast is declared, because fetching markers does not change server state
    // for the file.
    return new ClangInteractionPromiseImpl.Builder<>(
      new ClangClionLineMarkersRequest(
        wf.getUrl(),
        docIdent,
        lspRange,
        fast)
    ).addReadAccessedProperties(wf.getUrl(), ClangProperty.Ast).create();
  }

  private ClangClionLineMarkersRequest(@NotNull final String url,
                                       @NotNull final TextDocumentIdentifier docIdent,
                                       final Range lspRange, final boolean fast) {
    // The plain URL goes to the base class, while the params carry the caller's document
    // identifier and range unchanged.
    super(url, new ClionLineMarkersParams(docIdent, lspRange));
    myFastLineMarkers = fast;
  }

  @Override
  protected @Nullable CompletableFuture<List<ClionLineMarker>> sendRequestImpl(@NotNull ClangServer server,
                                                                               @NotNull ClangRemoteWorkspace ws) {
    // Both server methods take the same params, so switching modes needs no other change.
    return myFastLineMarkers ? server.clionFastLineMarkers(myParams) : server.clionSlowLineMarkers(myParams);
  }
}
