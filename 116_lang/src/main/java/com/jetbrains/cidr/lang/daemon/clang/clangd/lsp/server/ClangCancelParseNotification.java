/*
 * Builds a notification that asks clangd to cancel parsing of the document version named in a
 * parse response. The returned promise declares that it writes the file's Ast property. Sending
 * calls the server's cancel method directly.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCancelParseParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangParseResponse;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspace;

import org.jetbrains.annotations.NotNull;

public final class ClangCancelParseNotification extends ClangAbstractNotification<ClionCancelParseParams> {
  public static @NotNull ClangInteractionPromise<ClangCancelParseNotification> createPromise(@NotNull ClangDaemonContext context,
                                                                                             @NotNull ClangParseResponse parseResponse) {
    // The URL is converted to the server's URI form, and the version is taken from the response so
    // the cancel names the same parse.
    final String url = parseResponse.getUrl();
    final ClionCancelParseParams params = new ClionCancelParseParams(
      context.getUrlConverter().toUriFromUrl(url),
      parseResponse.getVersion()
    );

    return new ClangInteractionPromiseImpl.Builder<>(new ClangCancelParseNotification(params))
      .addWriteAccessedProperties(url, ClangProperty.Ast)
      .create();
  }

  private ClangCancelParseNotification(@NotNull ClionCancelParseParams params) {
    super(params);
  }

  @Override
  protected boolean sendNotification(@NotNull ClangServer server, @NotNull ClangRemoteWorkspace ws) {
    // Fire-and-forget: there is no reply to wait for, and success is always reported.
    server.clionCancelParse(myParams);
    return true;
  }
}
