/*
 * Builds the close notification for one file, sends it to the server and then updates the locally
 * recorded remote state for that file. createPromise wraps the notification in a request promise
 * that ties it to the closed file and declares write access to its AST, content and saved flag.
 * create packs the last content, saved flag and file version into the close params. After sending,
 * toNextRemoteState records the content and saved flag from those same params and clears the
 * file's macro content.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionDidCloseTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFile;

import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.jetbrains.annotations.NotNull;

/**
 * Notification for closing a file; it sends the last content and saved state along with the close.
 */
public class ClangCloseNotification extends ClangFileBasedNotification<ClionDidCloseTextDocumentParams> {

  @NotNull
  public static ClangRequestPromise createPromise(@NotNull final ClangDaemonContext context,
                                                  @NotNull final ClangFile closedFile,
                                                  @NotNull final String closedContent,
                                                  final boolean isSaved) {
    // Unlike the change promise, setImmediate is not called here, so the builder's own default
    // applies.
    return new ClangRequestPromiseImpl.Builder(create(context, closedFile, closedContent, isSaved))
      .addAssociatedFiles(closedFile)
      .addWriteAccessedProperties(closedFile.getUrl(), ClangProperty.Ast, ClangProperty.Content, ClangProperty.SavedFlag)
      .create();
  }

  @NotNull
  public static ClangCloseNotification create(@NotNull final ClangDaemonContext context,
                                              @NotNull final ClangFile closedFile,
                                              @NotNull final String closedContent,
                                              boolean isSaved) {
    // The URI comes from the context's URL converter, and the version is read from the file itself
    // rather than from incoming LSP params.
    final ClionDidCloseTextDocumentParams params = new ClionDidCloseTextDocumentParams(
      new TextDocumentIdentifier(context.getUrlConverter().toUri(closedFile.getUrl())),
      closedContent, isSaved, closedFile.getVersion());
    return new ClangCloseNotification(context, closedFile, params);
  }

  private ClangCloseNotification(@NotNull final ClangDaemonContext context, @NotNull final ClangFile closedFile, @NotNull final ClionDidCloseTextDocumentParams params) {
    super(context, closedFile, false, params);
  }

  @NotNull
  @Override
  public ClangRequestType getType() {
    return ClangRequestType.Close;
  }

  @Override
  protected boolean sendNotificationImpl(@NotNull final ClangServer server) {
    // The file's macros file is closed on the server before the document itself.
    ClangRequestsHelper.closeMacrosFile(myContext, server, myFile.getUrl());
    // Returns true once both server calls have been issued without throwing.
    server.clionDidClose(myParams);
    return true;
  }

  @Override
  protected void toNextRemoteState(@NotNull final ClionDidCloseTextDocumentParams params) {
    // Records the content as sent at close, and clears the macro content since the server drops
    // it.
    ClangRequestsHelper.onContentSaved(myContext, myFile.getUrl(), params.isSaved());
    // params.getText() is the closedContent that was passed to create.
    ClangRequestsHelper.onContentChanged(myContext, myFile.getUrl(), params.getText());
    ClangRequestsHelper.onMacroContentChanged(myContext, myFile.getUrl(), null);
  }
}
