/*
 * Sends a changed document's text to the server and records the resulting remote state.
 * createPromise wraps a notification built by create in a promise that is marked not immediate and
 * declares write access to the file's AST, content and saved flag. create copies the LSP document
 * identifier and content changes into the CLion-specific params, adding the saved flag and the
 * text document's own version.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionDidChangeTextDocumentParams;

import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.jetbrains.annotations.NotNull;

public class ClangChangeNotification extends ClangFileBasedNotification<ClionDidChangeTextDocumentParams> {
  @NotNull
  public static ClangInteractionPromise<ClangChangeNotification> createPromise(@NotNull ClangDaemonContext context, @NotNull String url,
                                                                               int version, 
                                                                               @NotNull DidChangeTextDocumentParams params, boolean isSaved) {
    return new ClangInteractionPromiseImpl.Builder<>(create(context, url, version, params, isSaved))
      .addWriteAccessedProperties(url, ClangProperty.Ast, ClangProperty.Content, ClangProperty.SavedFlag)
      .setImmediate(false)
      .create();
  }

  @NotNull
  public static ClangChangeNotification create(@NotNull ClangDaemonContext context, @NotNull String url,
                                               int version,
                                               @NotNull DidChangeTextDocumentParams params, boolean isSaved) {
    ClionDidChangeTextDocumentParams clangParams = new ClionDidChangeTextDocumentParams(
      params.getTextDocument(), params.getContentChanges(), isSaved, params.getTextDocument().getVersion()
    );
    // Two versions travel together: the version argument goes to the base class, while the params
    // carry the text document's version.
    return new ClangChangeNotification(context, url, version, clangParams);
  }

  private ClangChangeNotification(@NotNull ClangDaemonContext context, @NotNull String url,
                                  int version,
                                  @NotNull ClionDidChangeTextDocumentParams params) {
    super(context, url, version, false, params);
  }

  @NotNull
  @Override
  public ClangInteractionType getType() {
    return ClangInteractionType.Change;
  }

  @Override
  protected boolean sendNotificationImpl(@NotNull ClangServer server, @NotNull ClangRemoteWorkspace ws) {
    return doSend(server, myParams);
  }

  @Override
  protected void toNextRemoteState(@NotNull RemoteWorkspaceFile wf, @NotNull ClionDidChangeTextDocumentParams params) {
    // The base class updates its state first; then the file's content and saved flag are
    // overwritten.
    super.toNextRemoteState(wf, params);
    // Exactly one change event is expected, and its text is stored as the file's entire remote
    // content.
    assert params.getContentChanges().size() == 1 : "Fixme!";
    String content = ((TextDocumentContentChangeEvent)params.getContentChanges().get(0)).getText();
    wf.put(RemoteWorkspaceFile.CONTENT, content);
    wf.put(RemoteWorkspaceFile.IS_SAVED, params.isSaved());
  }

  /**
   * Package-visible static helper that always returns true, so a send through it counts as
   * rejected only if clionDidChange throws.
   */
  static boolean doSend(@NotNull ClangServer server, @NotNull ClionDidChangeTextDocumentParams params) {
    server.clionDidChange(params);
    return true;
  }
}
