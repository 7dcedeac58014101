/*
 * Asks the server for a text dump of the AST at a text position, and the result arrives as a
 * String. The promise declares a read of the file's Ast property, so the request depends on the
 * AST being current rather than changing it.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.intellij.openapi.util.Pair;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFile;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFilesRegistry;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangDumpASTRequest extends ClangASTBasedRequest<TextDocumentPositionParams, String> {
  @NotNull
  public static ClangRequestPromise create(@NotNull ClangDumpASTRequest request) {
    // Uses setReadAccessedProperties with a one-item list, which gives the same single Ast read
    // that addReadAccessedProperties declares in the tokens request.
    return new ClangRequestPromiseImpl.Builder(request)
      .setReadAccessedProperties(Collections.singletonList(Pair.create(request.getFile()
                                                                         .getUrl(), ClangProperty.Ast)))
      .create();
  }

  public ClangDumpASTRequest(@NotNull final ClangFilesRegistry registry,
                               @NotNull final ClangFile reparseFile,
                               @NotNull final TextDocumentPositionParams params) {
    // The file and registry go to the AST-based base class, which also supplies the params passed
    // to sendRequestImpl.
    super(registry, reparseFile, params);
  }

  @NotNull
  @Override
  public ClangRequestType getType() {
    return ClangRequestType.DumpAST;
  }

  @Nullable
  @Override
  protected CompletableFuture<String> sendRequestImpl(@NotNull final ClangServer server, @NotNull final TextDocumentPositionParams params) {
    // May return null, as the Nullable contract of this method allows.
    return server.clionDumpAST(params);
  }
}
