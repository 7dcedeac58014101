/*
 * Turns an editor text change into a clionDidChange notification, and after sending it records the
 * file's new content and saved flag as the remote state. create copies the text document, its
 * content changes and its version out of the standard LSP params and adds the saved flag.
 * createPromise wraps that in a promise that writes the Ast, Content and SavedFlag properties of
 * the file. The base class calls toNextRemoteState only after a successful send or a skip, and it
 * takes the text of the single content change to be the whole new content.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionDidChangeTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFile;

import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.jetbrains.annotations.NotNull;

public class ClangChangeNotification extends ClangFileBasedNotification<ClionDidChangeTextDocumentParams> {
  @NotNull
  public static ClangRequestPromise createPromise(@NotNull final ClangDaemonContext context,
                                                  @NotNull final ClangFile clangFile,
                                                  @NotNull final DidChangeTextDocumentParams params,
                                                  final boolean isSaved) {
    // This is the only promise in these files that calls setImmediate, and it sets it to false.
    return new ClangRequestPromiseImpl.Builder(create(context, clangFile, params, isSaved))
      .addAssociatedFiles(clangFile)
      .addWriteAccessedProperties(clangFile.getUrl(),
                                  ClangProperty.Ast, ClangProperty.Content, ClangProperty.SavedFlag)
      .setImmediate(false)
      .create();
  }

  @NotNull
  public static ClangChangeNotification create(@NotNull final ClangDaemonContext context,
                                               @NotNull final ClangFile clangFile,
                                               @NotNull final DidChangeTextDocumentParams params,
                                               final boolean isSaved) {
    // The version comes from the incoming text document identifier, not from the ClangFile.
    final ClionDidChangeTextDocumentParams clangParams =
      new ClionDidChangeTextDocumentParams(params.getTextDocument(),
                                           params.getContentChanges(),
                                           isSaved,
                                           params.getTextDocument().getVersion());
    return new ClangChangeNotification(context, clangFile, clangParams);
  }

  private ClangChangeNotification(@NotNull final ClangDaemonContext context,
                                  @NotNull final ClangFile clangFile,
                                  @NotNull final ClionDidChangeTextDocumentParams params) {
    super(context, clangFile, false, params);
  }

  @NotNull
  @Override
  public ClangRequestType getType() {
    return ClangRequestType.Change;
  }

  @Override
  protected boolean sendNotificationImpl(@NotNull final ClangServer server) {
    // Uses the shared static helper, so this send path and any direct caller of doSend issue the
    // same clionDidChange call.
    return doSend(server, myParams);
  }

  @Override
  protected void toNextRemoteState(@NotNull final ClionDidChangeTextDocumentParams params) {
    // Here's the assumption: contentChanges #params is a full change
    assert params.getContentChanges().size() == 1 : "Fixme!";
    // A full change means the one entry's text is the complete file content. An empty change list
    // would throw at get(0).
    final String content = params.getContentChanges().get(0).getText();

    ClangRequestsHelper.onContentChanged(myContext, myFile.getUrl(), content);
    // The saved flag is stored as sent, so a saved change records true here, while a delete
    // records false for its own reason.
    ClangRequestsHelper.onContentSaved(myContext, myFile.getUrl(), params.isSaved());
  }

  /**
   * Static and package-visible, so params can be sent without building a notification. It returns
   * true because a notification expects no reply. A failure of the call reaches the caller as an
   * exception.
   */
  static boolean doSend(@NotNull final ClangServer server, @NotNull final ClionDidChangeTextDocumentParams params) {
    server.clionDidChange(params);
    return true;
  }
}
