/*
 * Builds and sends the delete notification for a file and updates the remote workspace to match.
 * The promise locks the file's AST, content and saved flag for writing, and once sent or skipped
 * the file is recorded as closed, saved and without content.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionDidDeleteTextDocumentParams;

import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangDeleteNotification extends ClangFileBasedNotification<ClionDidDeleteTextDocumentParams> {
  public static @NotNull ClangInteractionPromise<ClangDeleteNotification> createPromise(@NotNull ClangDaemonContext context,
                                      @NotNull String url,
                                      int version) {
    // Never passes null, since create always returns a notification, so this overload always
    // yields a promise.
    return createPromise(create(context, url, version));
  }

  public static @Nullable ClangInteractionPromise<ClangDeleteNotification> createPromise(@Nullable ClangDeleteNotification notification) {
    // A null notification gives a null promise, so callers holding an optional notification can
    // pass it straight through.
    if (notification == null) return null;
    return new ClangInteractionPromiseImpl.Builder<>(notification)
      .addWriteAccessedProperties(notification.getUrl(), ClangProperty.Ast, ClangProperty.Content, ClangProperty.SavedFlag)
      .create();
  }

  public static @NotNull ClangDeleteNotification create(@NotNull ClangDaemonContext context, @NotNull String url, int version) {
    ClionDidDeleteTextDocumentParams params = new ClionDidDeleteTextDocumentParams(
      new TextDocumentIdentifier(context.getUrlConverter().toUri(url)), version);
    return new ClangDeleteNotification(context, url, version, params);
  }

  private ClangDeleteNotification(@NotNull ClangDaemonContext context,
                                  @NotNull String url,
                                  int version,
                                  @NotNull ClionDidDeleteTextDocumentParams params) {
    // Deletes are never flagged as needing recovery.
    super(context, url, version, false, params);
  }

  @Override
  public @NotNull ClangInteractionType getType() {
    return ClangInteractionType.Delete;
  }

  @Override
  protected boolean sendNotificationImpl(@NotNull ClangServer server, @NotNull ClangRemoteWorkspace ws) {
    server.clionDidDelete(myParams);
    // Always true, so the remote state is advanced after every send.
    return true;
  }

  @Override
  protected void toNextRemoteState(@NotNull RemoteWorkspaceFile wf, @NotNull ClionDidDeleteTextDocumentParams params) {
    super.toNextRemoteState(wf, params);
    wf.put(RemoteWorkspaceFile.IS_OPENED, false);
    wf.put(RemoteWorkspaceFile.CONTENT, null);
    // With content cleared and the saved flag true, the remote file holds no unsaved text.
    wf.put(RemoteWorkspaceFile.IS_SAVED, true);
  }
}
