/*
 * Asks the server for the clang-format configuration that applies at a text position, keyed by a
 * URL rather than a ClangFile. The promise declares a read of the FormatConfiguration property of
 * that URL, and the request always asks for recovery.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangFormatConfigurationRequest extends ClangAbstractRequest<TextDocumentPositionParams, String> {
  @NotNull
  private final String myUrl;

  public static ClangRequestPromise createPromise(@NotNull ClangFormatConfigurationRequest request) {
    // The URL used for property access comes from the constructor and can differ from the document
    // in the params.
    return new ClangRequestPromiseImpl.Builder(request)
      .addReadAccessedProperties(request.myUrl,
                                 ClangProperty.FormatConfiguration)
      .create();
  }

  public ClangFormatConfigurationRequest(@NotNull final String url, @NotNull final TextDocumentPositionParams params) {
    super(params);
    myUrl = url;
  }

  @Nullable
  @Override
  protected CompletableFuture<String> sendRequest(@NotNull final ClangServer server) {
    // Sends the stored params directly, because this class extends the plain request base, which
    // does no file lookup.
    return server.clionClangFormatConfiguration(myParams);
  }

  @NotNull
  @Override
  public ClangRequestType getType() {
    return ClangRequestType.RequestClangFormat;
  }

  @Override
  public boolean requiresRecover() {
    // Unlike the file notifications here, this request always reports that it needs recovery.
    return true;
  }
}
