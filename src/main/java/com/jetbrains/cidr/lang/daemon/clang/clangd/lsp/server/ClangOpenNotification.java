/*
 * Builds and sends the open notification that gives the server a file's text, version and saved
 * state. create obtains the data through ClangFile.withVirtualFile, passing context.isStopped as
 * the second callback, and returns null when preparation yields nothing. The notification is sent
 * only if the registry reports the file closed remotely. After that, toNextRemoteState records the
 * sent saved flag and text. The promise declares writes to the file's Content, SavedFlag and Ast
 * properties.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangIdeFacade;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionDidOpenTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFile;

import org.eclipse.lsp4j.TextDocumentItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangOpenNotification extends ClangFileBasedNotification<ClangOpenNotification.OpenData> {
  /**
   * Holds everything needed to send, captured at prepare time, so doSend uses only these params
   * and never reads the IDE document again.
   */
  public static class OpenData {
    public final @NotNull ClangDaemonContext context;
    public final @NotNull String url;
    public final @NotNull ClionDidOpenTextDocumentParams params;

    OpenData(@NotNull ClangDaemonContext context, @NotNull String url, @NotNull ClionDidOpenTextDocumentParams params) {
      this.context = context;
      this.url = url;
      this.params = params;
    }
  }

  /**
   * When create returns null, the caller gets no promise at all.
   */
  @Nullable
  public static ClangRequestPromise createPromise(@NotNull ClangDaemonContext context, @NotNull ClangFile clangFile) {
    ClangOpenNotification notification = create(context, clangFile);
    if (notification == null) {
      return null;
    }

    // Declares writes of Content, SavedFlag and Ast for this URL; toNextRemoteState below updates
    // the first two.
    return new ClangRequestPromiseImpl.Builder(notification)
      .addAssociatedFiles(clangFile)
      .addWriteAccessedProperties(clangFile.getUrl(), ClangProperty.Content, ClangProperty.SavedFlag, ClangProperty.Ast)
      .create();
  }

  @Nullable
  public static ClangOpenNotification create(@NotNull ClangDaemonContext context, @NotNull ClangFile clangFile) {
    OpenData data = clangFile.withVirtualFile(
      virtualFile -> doPrepare(context, virtualFile, clangFile.getVersion()),
      () -> context.isStopped()
    );
    return data != null ? new ClangOpenNotification(context, clangFile, data) : null;
  }

  private ClangOpenNotification(@NotNull ClangDaemonContext context, @NotNull ClangFile clangFile, @NotNull OpenData data) {
    super(context, clangFile, false, data);
  }

  @Override
  public @NotNull ClangRequestType getType() {
    return ClangRequestType.Open;
  }

  @Override
  protected boolean sendNotificationImpl(@NotNull ClangServer server) {
    // The open is sent only while the registry reports the file closed remotely; otherwise false
    // is returned and nothing is sent.
    if (myContext.getFilesRegistry().isClosedRemotely(myFile.getUrl())) {
      return doSend(server, myParams);
    }
    return false;
  }

  @Override
  protected void toNextRemoteState(@NotNull OpenData data) {
    // Records the saved flag as sent, then the text that was sent as the file's remote content.
    ClangRequestsHelper.onContentSaved(data.context, data.url, data.params.isSaved());
    ClangRequestsHelper.onContentChanged(data.context, data.url, data.params.getTextDocument().getText());
  }

  static @Nullable OpenData doPrepare(@NotNull ClangDaemonContext context, @NotNull VirtualFile file, int version) {
    // Must run inside a read action, because it reads the document's modified state and text.
    ApplicationManager.getApplication().assertReadAccessAllowed();

    if (context.getProject().isDisposed()) {
      return null;
    }

    String url = file.getUrl();
    ClangIdeFacade ideFacade = context.getIdeFacade();

    // The file counts as saved when the IDE reports no unsaved modifications.
    boolean isFileSaved = !ideFacade.isModified(file);
    String fileText = ideFacade.getText(file);
    // Without text nothing can be opened, so a warning is logged and null is returned, which makes
    // create return null.
    if (fileText == null) {
      ClangUtils.warnClangd(LOG, "Failed to get text of a file " + url);
      return null;
    }
    return doPrepare(context, url, version, fileText, isFileSaved);
  }

  static @NotNull OpenData doPrepare(@NotNull ClangDaemonContext context,
                                     @NotNull String url,
                                     int version,
                                     @NotNull String content,
                                     boolean saved) {
    String uri = context.getUrlConverter().toUri(url);
    // The language ID is always "cpp", whatever the file's extension.
    TextDocumentItem docItem = new TextDocumentItem(uri, "cpp", version, content);
    ClionDidOpenTextDocumentParams params = new ClionDidOpenTextDocumentParams(docItem, saved, null);
    return new OpenData(context, url, params);
  }

  /**
   * Returns true once clionDidOpen has been called; no server reply is awaited.
   */
  static boolean doSend(@NotNull ClangServer server, @NotNull OpenData data) {
    server.clionDidOpen(data.params);
    return true;
  }
}
