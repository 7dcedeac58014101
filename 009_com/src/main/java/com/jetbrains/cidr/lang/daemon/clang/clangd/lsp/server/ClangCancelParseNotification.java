/*
 * Tells the server to abandon parsing one file at a given version. createPromise builds the params
 * from the parse response's URL, converted to a URI, and from its version. It declares write
 * access to that file's AST property on the promise.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCancelParseParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangParseResponse;

import org.jetbrains.annotations.NotNull;

public class ClangCancelParseNotification extends ClangAbstractNotification<ClionCancelParseParams> {
  @NotNull
  public static ClangInteractionPromise<ClangCancelParseNotification> createPromise(@NotNull ClangDaemonContext context,
                                                                                    @NotNull ClangParseResponse response) {
    ClionCancelParseParams params = new ClionCancelParseParams(context.getUrlConverter().toUri(response.getUrl()), response.getVersion());
    return new ClangInteractionPromiseImpl.Builder<>(new ClangCancelParseNotification(params))
      .addWriteAccessedProperties(response.getUrl(), ClangProperty.Ast)
      .create();
  }

  private ClangCancelParseNotification(@NotNull ClionCancelParseParams params) {
    super(params);
  }

  @NotNull
  @Override
  public ClangInteractionType getType() {
    return ClangInteractionType.CancelParse;
  }

  /**
   * Always returns true, so onRejected runs only if clionCancelParse throws.
   */
  @Override
  protected boolean sendNotification(@NotNull ClangServer server, @NotNull ClangRemoteWorkspace ws) {
    server.clionCancelParse(myParams);
    return true;
  }
}
