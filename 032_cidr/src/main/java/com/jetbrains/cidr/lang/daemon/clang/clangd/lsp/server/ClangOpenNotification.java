/*
 * Builds and sends the didOpen notification that hands a file's text to clangd, and records the
 * file as open in the remote workspace state. create reads the text and saved flag from the IDE
 * through doPrepare, returning null when the project is disposed or the text is unavailable;
 * createPromise wraps the result in a promise declaring write access to the file's content, saved
 * flag and AST. Sending requires the file to be closed remotely, and toNextRemoteState then stores
 * the opened flag, saved flag and text that were sent. The static doPrepare and doSend helpers are
 * package-visible and work on OpenData alone.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangIdeFacade;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionDidOpenTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspace;

import org.eclipse.lsp4j.TextDocumentItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ClangOpenNotification extends ClangFileBasedNotification<ClangOpenNotification.OpenData> {

  @Nullable
  public static ClangInteractionPromise<ClangOpenNotification> createPromise(@NotNull ClangDaemonContext context,
                                                                             @NotNull VirtualFile file,
                                                                             int version) {
    // A null here means preparation failed, and no promise is built.
    ClangOpenNotification notification = create(context, file, version);
    if (notification == null) return null;

    return new ClangInteractionPromiseImpl.Builder<>(notification)
      .addWriteAccessedProperties(file.getUrl(), ClangProperty.Content, ClangProperty.SavedFlag, ClangProperty.Ast).create();
  }

  @Nullable
  public static ClangOpenNotification create(@NotNull ClangDaemonContext context, @NotNull VirtualFile file, int version) {
    OpenData data = doPrepare(context, file, version);
    return data != null ? new ClangOpenNotification(context, file.getUrl(), version, data) : null;
  }

  private ClangOpenNotification(@NotNull ClangDaemonContext context, @NotNull String url, int version, @NotNull OpenData data) {
    super(context, url, version, false, data);
  }

  @Override
  protected boolean sendNotificationImpl(@NotNull ClangServer server, @NotNull ClangRemoteWorkspace ws) {
    // Opening a file the workspace already counts as open breaks this precondition when assertions
    // are enabled.
    assert ws.isClosedRemotely(myUrl);
    return doSend(server, myParams);
  }

  @Override
  protected void toNextRemoteState(@NotNull RemoteWorkspaceFile wf, @NotNull OpenData params) {
    super.toNextRemoteState(wf, params);
    wf.put(RemoteWorkspaceFile.IS_OPENED, true);
    wf.put(RemoteWorkspaceFile.IS_SAVED, params.params.isSaved());
    wf.put(RemoteWorkspaceFile.CONTENT, params.params.getTextDocument().getText());
  }

  @Nullable
  static OpenData doPrepare(@NotNull ClangDaemonContext context, @NotNull VirtualFile file, int version) {
    // Callers must hold read access; this asserts it before the document is read.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    if (context.getProject().isDisposed()) return null;

    String url = file.getUrl();
    ClangIdeFacade ideFacade = context.getIdeFacade();
    // A file counts as saved when the IDE reports no unsaved modifications.
    boolean isFileSaved = !ideFacade.isModified(file);
    String fileText = ideFacade.getText(file);
    if (fileText == null) {
      ClangUtils.warnClangd(LOG, "Failed to get text of a file " + url);
      return null;
    }
    return doPrepare(context, url, version, fileText, isFileSaved);
  }

  @NotNull
  static OpenData doPrepare(@NotNull ClangDaemonContext context, @NotNull String url, int version, @NotNull String content, boolean saved) {
    String uri = context.getUrlConverter().toUri(url);
    // Every file is opened with language id cpp, whatever its extension.
    TextDocumentItem docItem = new TextDocumentItem(uri, "cpp", version, content);
    ClionDidOpenTextDocumentParams params = new ClionDidOpenTextDocumentParams(docItem, saved);
    return new OpenData(context, url, params);
  }

  /**
   * Any result of clionDidOpen is ignored and true is returned unconditionally, so
   * sendNotificationImpl never reports failure.
   */
  static boolean doSend(@NotNull ClangServer server, @NotNull OpenData data) {
    server.clionDidOpen(data.params);
    return true;
  }

  /**
   * Bundles what a didOpen needs: the context, the IDE URL and the prepared params carrying the
   * URI, version, text and saved flag.
   */
  public static class OpenData {
    @NotNull public final ClangDaemonContext context;
    @NotNull public final String url;
    @NotNull public final ClionDidOpenTextDocumentParams params;

    OpenData(@NotNull ClangDaemonContext context, @NotNull String url, @NotNull ClionDidOpenTextDocumentParams params) {
      this.context = context;
      this.url = url;
      this.params = params;
    }
  }
}
