/*
 * Builds and sends the close notification for a document and records its effect in the remote
 * workspace. The promise takes write access to the file's AST, content and saved flag, and a
 * successful send or a skip marks the file closed. The closed text is kept as remote content only
 * when the file was unsaved.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionDidCloseTextDocumentParams;

import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.jetbrains.annotations.NotNull;

public class ClangCloseNotification extends ClangFileBasedNotification<ClionDidCloseTextDocumentParams> {
  public static @NotNull ClangInteractionPromise<ClangCloseNotification> createPromise(@NotNull ClangDaemonContext context,
                                      @NotNull String url,
                                      int version,
                                      @NotNull String closedContent,
                                      boolean isSaved) {
    // Write access to all three properties keeps AST readers and other content changes for this
    // url from running alongside the close.
    return new ClangInteractionPromiseImpl.Builder<>(create(context, url, version, closedContent, isSaved))
      .addWriteAccessedProperties(url, ClangProperty.Ast, ClangProperty.Content, ClangProperty.SavedFlag)
      .create();
  }

  public static @NotNull ClangCloseNotification create(@NotNull ClangDaemonContext context,
                                      @NotNull String url,
                                      int version,
                                      @NotNull String closedContent,
                                      boolean isSaved) {
    // The IDE url is turned into the server's URI form; the version rides along so the server can
    // order it against other operations.
    ClionDidCloseTextDocumentParams params = new ClionDidCloseTextDocumentParams(
      new TextDocumentIdentifier(context.getUrlConverter().toUri(url)), closedContent, isSaved, version);
    return new ClangCloseNotification(context, url, version, params);
  }

  private ClangCloseNotification(@NotNull ClangDaemonContext context,
                                 @NotNull String url,
                                 int version,
                                 @NotNull ClionDidCloseTextDocumentParams params) {
    // false means a close is never marked as needing recovery.
    super(context, url, version, false, params);
  }

  @Override
  public @NotNull ClangInteractionType getType() {
    return ClangInteractionType.Close;
  }

  @Override
  protected boolean sendNotificationImpl(@NotNull ClangServer server, @NotNull ClangRemoteWorkspace ws) {
    server.clionDidClose(myParams);
    // Always reports success, so the base class always advances the remote state after sending.
    return true;
  }

  @Override
  protected void toNextRemoteState(@NotNull RemoteWorkspaceFile wf, @NotNull ClionDidCloseTextDocumentParams params) {
    super.toNextRemoteState(wf, params);
    wf.put(RemoteWorkspaceFile.IS_OPENED, false);
    wf.put(RemoteWorkspaceFile.IS_SAVED, params.isSaved());
    // For example, isSaved false keeps the closed text as content, while isSaved true stores null
    // because the disk copy stands in for it.
    wf.put(RemoteWorkspaceFile.CONTENT, !params.isSaved() ? params.getText() : null);
  }
}
