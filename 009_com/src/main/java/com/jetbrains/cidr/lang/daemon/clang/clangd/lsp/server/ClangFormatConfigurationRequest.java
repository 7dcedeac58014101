/*
 * Requests the clang-format configuration for a file from the server. The promise takes read
 * access to the file's format-configuration property, keyed by the url given at construction, and
 * the position params go to the server as they are.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangFormatConfigurationRequest extends ClangAbstractRequest<TextDocumentPositionParams, String> {
  public static ClangInteractionPromise<ClangFormatConfigurationRequest> createPromise(@NotNull ClangFormatConfigurationRequest request) {
    return new ClangInteractionPromiseImpl.Builder<>(request)
      .addReadAccessedProperties(request.myUrl, ClangProperty.FormatConfiguration)
      .create();
  }

  @NotNull
  private final String myUrl;

  public ClangFormatConfigurationRequest(@NotNull String url, @NotNull TextDocumentPositionParams params) {
    super(params);
    myUrl = url;
  }

  @Override
  protected @Nullable CompletableFuture<String> sendRequest(@NotNull ClangServer server, @NotNull ClangRemoteWorkspace ws) {
    // Unlike the AST requests this overrides sendRequest directly, and the workspace is not read.
    return server.clionClangFormatConfiguration(myParams);
  }

  @Override
  public @NotNull ClangInteractionType getType() {
    return ClangInteractionType.RequestClangFormat;
  }
}
