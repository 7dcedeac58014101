/*
 * Asks the server for a token dump at a text position, and the result arrives as a String. The
 * promise declares only a read of the file's Ast property, so running it does not mark any file
 * state as changed.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFile;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFilesRegistry;

import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangDumpTokensRequest extends ClangASTBasedRequest<TextDocumentPositionParams, String> {

  @NotNull
  public static ClangRequestPromise createPromise(final @NotNull ClangDumpTokensRequest request) {
    // Reads the Ast property of the request's own file, which the base class exposes through
    // getFile.
    return new ClangRequestPromiseImpl.Builder(request)
      .addReadAccessedProperties(request.getFile().getUrl(), ClangProperty.Ast)
      .create();
  }

  public ClangDumpTokensRequest(@NotNull final ClangFilesRegistry registry,
                            @NotNull final ClangFile reparseFile,
                            @NotNull final TextDocumentPositionParams params) {
    super(registry, reparseFile, params);
  }

  @Nullable
  @Override
  protected CompletableFuture<String> sendRequestImpl(@NotNull final ClangServer server, @NotNull final TextDocumentPositionParams params) {
    // The server call receives the position params as given, with nothing converted.
    return server.clionDumpTokens(params);
  }

  @NotNull
  @Override
  public ClangRequestType getType() {
    return ClangRequestType.DumpTokens;
  }
}
