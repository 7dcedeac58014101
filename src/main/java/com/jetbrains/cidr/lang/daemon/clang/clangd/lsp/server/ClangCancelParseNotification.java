/*
 * Sends the server a notification to stop parsing one file. The params carry the file's URL
 * converted to a URI, and the promise declares that it writes the file's Ast property.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCancelParseParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFile;

import org.jetbrains.annotations.NotNull;

public class ClangCancelParseNotification extends ClangFileBasedNotification<ClionCancelParseParams> {
  @NotNull
  public static ClangRequestPromise createPromise(@NotNull final ClangDaemonContext context,
                                                  @NotNull final ClangFile clangFile) {
    final ClionCancelParseParams params = new ClionCancelParseParams(context.getUrlConverter().toUri(clangFile.getUrl()));
    return new ClangRequestPromiseImpl.Builder(new ClangCancelParseNotification(context, clangFile, params))
      .addAssociatedFiles(clangFile)
      .addWriteAccessedProperties(clangFile.getUrl(),
                                  ClangProperty.Ast)
      .create();
  }

  private ClangCancelParseNotification(@NotNull final ClangDaemonContext context,
                                       @NotNull final ClangFile clangFile,
                                       @NotNull final ClionCancelParseParams params) {
    // Passes false, so this notification never reports that it needs recovery.
    super(context, clangFile, false, params);
  }

  @NotNull
  @Override
  public ClangRequestType getType() {
    return ClangRequestType.CancelParse;
  }

  @Override
  protected boolean sendNotificationImpl(@NotNull final ClangServer server) {
    // Sending is one call with no response to wait for, so it always reports success.
    server.clionCancelParse(myParams);
    return true;
  }

  @Override
  protected void toNextRemoteState(@NotNull final ClionCancelParseParams params) {
  }
}
