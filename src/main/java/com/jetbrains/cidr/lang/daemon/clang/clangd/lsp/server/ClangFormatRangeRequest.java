/*
 * Sends an LSP range-formatting request for one document and turns the returned text edits into
 * ClangLineColReplace values. Its promise declares a read of the document's Content property under
 * the stored URL. The params are forwarded to the server unchanged.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.intellij.util.containers.ContainerUtil;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.DocumentRangeFormattingParams;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangFormatRangeRequest
  extends ClangAbstractRequest<DocumentRangeFormattingParams, List<ClangLineColReplace>>
{
  @NotNull
  public static ClangRequestPromise createPromise(@NotNull ClangFormatRangeRequest request) {
    // The only dependency declared is a read of Content for this URL, because the result is
    // computed from the current text.
    return new ClangRequestPromiseImpl.Builder(request).addReadAccessedProperties(request.myUrl, ClangProperty.Content).create();
  }

  private final @NotNull String myUrl;

  public ClangFormatRangeRequest(@NotNull String url, @NotNull DocumentRangeFormattingParams params) {
    super(params);
    myUrl = url;
  }

  @Override
  public @NotNull ClangRequestType getType() {
    return ClangRequestType.FormatRange;
  }

  @Override
  protected @Nullable CompletableFuture<List<ClangLineColReplace>> sendRequest(@NotNull ClangServer server) {
    // Each text edit maps one-to-one, in order, to a ClangLineColReplace in a new list.
    return server.getTextDocumentService().rangeFormatting(myParams).thenApply(
      textEdits -> ContainerUtil.map(textEdits, te -> new ClangLineColReplace(te))
    );
  }

  @Override
  public boolean requiresRecover() {
    return true;
  }
}
