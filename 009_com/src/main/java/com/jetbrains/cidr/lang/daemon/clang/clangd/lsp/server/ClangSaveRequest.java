/*
 * Tells clangd that a file was saved and mirrors that in the remote workspace. The promise
 * declares write access to the URL's saved flag; send issues didSave, and both a sent and a
 * skipped request mark the file as saved.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.intellij.openapi.util.Pair;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;

import java.util.Collections;

import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.jetbrains.annotations.NotNull;

public class ClangSaveRequest implements ClangInteraction {
  @NotNull private final ClangDaemonContext myContext;
  @NotNull private final String myUrl;

  @NotNull
  public static ClangInteractionPromise<ClangSaveRequest> createPromise(@NotNull ClangDaemonContext context, @NotNull String url) {
    return new ClangInteractionPromiseImpl.Builder<>(new ClangSaveRequest(context, url))
      .setWriteAccessedProperties(Collections.singletonList(Pair.create(url, ClangProperty.SavedFlag)))
      .create();
  }

  private ClangSaveRequest(@NotNull ClangDaemonContext context, @NotNull String url) {
    myContext = context;
    myUrl = url;
  }

  @Override
  @NotNull
  public ClangInteractionType getType() {
    return ClangInteractionType.Save;
  }

  @Override
  public void send(@NotNull ClangServer server, @NotNull ClangRemoteWorkspace ws) {
    server.getTextDocumentService().didSave(
      new DidSaveTextDocumentParams(new TextDocumentIdentifier(myContext.getUrlConverter().toUri(myUrl))));
    // The remote state is updated only after the didSave call has been made.
    toNextRemoteState(ws);
  }

  @Override
  public void onSkipped(@NotNull ClangRemoteWorkspace ws) {
    // A skipped save still moves the state forward, so the workspace treats the file as saved even
    // though no didSave was sent.
    toNextRemoteState(ws);
  }

  private void toNextRemoteState(@NotNull ClangRemoteWorkspace ws) {
    // Both updates happen inside a single modify call on this URL's workspace file.
    ws.modify(
      myUrl, wf -> {
        wf.put(RemoteWorkspaceFile.IS_SAVED, true);
        // a saved file that is no longer opened keeps no content
        if (!wf.getOrDefault(RemoteWorkspaceFile.IS_OPENED)) {
          wf.put(RemoteWorkspaceFile.CONTENT, null);
        }
      });
  }
}
