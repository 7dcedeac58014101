/*
 * Tells the server that a file was removed and then clears what is recorded about it. The params
 * carry the file's URI and its current version. The promise writes the Ast, Content and SavedFlag
 * properties. Sending first closes the file's macros companion and then sends clionDidDelete.
 * After that, toNextRemoteState resets the recorded content, saved flag and macro content.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionDidDeleteTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFile;

import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.jetbrains.annotations.NotNull;

public class ClangDeleteNotification extends ClangFileBasedNotification<ClionDidDeleteTextDocumentParams> {

  @NotNull
  public static ClangRequestPromise createPromise(@NotNull final ClangDaemonContext context,
                                                  @NotNull final ClangFile clangFile) {
    return new ClangRequestPromiseImpl.Builder(create(context, clangFile))
      .addAssociatedFiles(clangFile)
      .addWriteAccessedProperties(clangFile.getUrl(), ClangProperty.Ast, ClangProperty.Content, ClangProperty.SavedFlag)
      .create();
  }

  @NotNull
  public static ClangDeleteNotification create(@NotNull final ClangDaemonContext context,
                                               @NotNull final ClangFile clangFile) {
    // Unlike a change, the version here is read from the ClangFile itself.
    final ClionDidDeleteTextDocumentParams params =
      new ClionDidDeleteTextDocumentParams(new TextDocumentIdentifier(context.getUrlConverter().toUri(clangFile.getUrl())),
                                           clangFile.getVersion());
    return new ClangDeleteNotification(context, clangFile, params);
  }

  private ClangDeleteNotification(@NotNull final ClangDaemonContext context,
                                  @NotNull final ClangFile clangFile,
                                  @NotNull final ClionDidDeleteTextDocumentParams params) {
    super(context, clangFile, false, params);
  }

  @NotNull
  @Override
  public ClangRequestType getType() {
    return ClangRequestType.Delete;
  }

  @Override
  protected boolean sendNotificationImpl(@NotNull final ClangServer server) {
    // The macros file is closed before the delete goes out, so the server never holds macros for a
    // file it has already dropped.
    ClangRequestsHelper.closeMacrosFile(myContext, server, myFile.getUrl());
    server.clionDidDelete(myParams);
    return true;
  }

  @Override
  protected void toNextRemoteState(@NotNull final ClionDidDeleteTextDocumentParams params) {
    // Null content marks the file as having no content on the server, not as being empty.
    ClangRequestsHelper.onContentChanged(myContext, myFile.getUrl(), null);
    ClangRequestsHelper.onContentSaved(myContext, myFile.getUrl(), false);
    // The macro content is cleared as well, matching the macros file closed when sending.
    ClangRequestsHelper.onMacroContentChanged(myContext, myFile.getUrl(), null);
  }
}
