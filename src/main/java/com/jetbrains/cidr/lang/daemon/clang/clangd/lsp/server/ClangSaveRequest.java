package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.jetbrains.annotations.NotNull;

/**
 * Sends didSave for one file and records it as saved on the server, also when the send is skipped.
 */
public class ClangSaveRequest implements ClangRequest {
  @NotNull private final ClangDaemonContext myContext;
  @NotNull private final String myUrl;

  @NotNull
  public static ClangRequestPromise createPromise(@NotNull ClangDaemonContext context, @NotNull String url) {
    // The saved flag of this file is written, and so is its content when the file is not opened on
    // the server, so it is ordered against requests touching either.
    return new ClangRequestPromiseImpl.Builder(new ClangSaveRequest(context, url))
      .addWriteAccessedProperties(url, ClangProperty.SavedFlag, ClangProperty.Content)
      .create();
  }

  private ClangSaveRequest(@NotNull ClangDaemonContext context, @NotNull String url) {
    myContext = context;
    myUrl = url;
  }

  @NotNull
  @Override
  public ClangRequestType getType() {
    return ClangRequestType.Save;
  }

  @Override
  public boolean requiresRecover() {
    return false;
  }

  @Override
  public void send(@NotNull ClangServer server) {
    server.getTextDocumentService().didSave(
      new DidSaveTextDocumentParams(new TextDocumentIdentifier(myContext.getUrlConverter().toUri(myUrl))));
    toNextRemoteState();
  }

  @Override
  public void onSkipped() {
    toNextRemoteState();
  }

  private void toNextRemoteState() {
    ClangRequestsHelper.onContentSaved(myContext, myUrl, true);
    // a saved file that is not opened on the server keeps no content there
    if (!myContext.getFilesRegistry().isOpenedRemotely(myUrl)) {
      ClangRequestsHelper.onContentChanged(myContext, myUrl, null);
    }
  }
}
