/*
 * Builds the didClose notification sent to clangd, carrying the document URI, its text at close
 * time, the saved flag and the version. The promise declares write access to the file's Ast,
 * Content and SavedFlag properties. After sending, toNextRemoteState updates the local mirror of
 * the remote file: it is marked closed, the saved flag is copied, and content is kept only when
 * unsaved.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionDidCloseTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspace;

import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.jetbrains.annotations.NotNull;

public final class ClangCloseNotification extends ClangFileBasedNotification<ClionDidCloseTextDocumentParams> {
  public static @NotNull ClangInteractionPromise<ClangCloseNotification> createPromise(@NotNull ClangDaemonContext context,
                                                                                       @NotNull String url,
                                                                                       int version,
                                                                                       @NotNull String closedContent,
                                                                                       boolean isSaved) {
    // create is public on its own so a caller can obtain the notification without wrapping it in a
    // promise.
    final ClangCloseNotification notification = create(context, url, version, closedContent, isSaved);
    return new ClangInteractionPromiseImpl.Builder<>(notification)
      .addWriteAccessedProperties(url, ClangProperty.Ast, ClangProperty.Content, ClangProperty.SavedFlag)
      .create();
  }

  public static @NotNull ClangCloseNotification create(@NotNull ClangDaemonContext context,
                                                       @NotNull String url,
                                                       int version,
                                                       @NotNull String closedContent,
                                                       boolean isSaved) {
    // The URL is converted to a URI for the identifier, while the original URL and version are
    // kept for the base class.
    final ClionDidCloseTextDocumentParams params = new ClionDidCloseTextDocumentParams(
      new TextDocumentIdentifier(context.getUrlConverter().toUriFromUrl(url)),
      closedContent,
      isSaved,
      version
    );
    return new ClangCloseNotification(context, url, version, params);
  }

  private ClangCloseNotification(@NotNull ClangDaemonContext context,
                                 @NotNull String url,
                                 int version,
                                 @NotNull ClionDidCloseTextDocumentParams params) {
    super(context, url, version, false, params);
  }

  @Override
  protected boolean sendNotificationImpl(@NotNull ClangServer server, @NotNull ClangRemoteWorkspace ws) {
    // Always reports success, since a notification gets no reply.
    server.clionDidClose(myParams);
    return true;
  }

  @Override
  protected void toNextRemoteState(@NotNull RemoteWorkspaceFile wf, @NotNull ClionDidCloseTextDocumentParams params) {
    // The base class update runs first, then the close-specific fields are written over it.
    super.toNextRemoteState(wf, params);

    wf.put(RemoteWorkspaceFile.IS_OPENED, false);
    wf.put(RemoteWorkspaceFile.IS_SAVED, params.isSaved());
    // An unsaved file keeps its closed text in the mirror; a saved file has its content cleared to
    // null.
    wf.put(RemoteWorkspaceFile.CONTENT, params.isSaved() ? null : params.getText());
  }
}
