package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.jetbrains.cidr.lang.daemon.clang.clangd.completion.CLionCompletionItem;
import com.jetbrains.cidr.lang.daemon.clang.clangd.completion.CLionCompletionList;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangCompletionRequest extends ClangASTBasedRequest<CompletionParams, Either<List<CLionCompletionItem>, CLionCompletionList>> {
  public static @NotNull ClangInteractionPromise<ClangCompletionRequest> createPromise(@NotNull ClangDaemonContext context,
                                             @NotNull ClangCompletionRequest request) {
    // The lock key is the IDE url converted back from the request's document URI, so it matches
    // the keys that notifications use.
    String url = context.getUrlConverter().fromUriToUrl(request.myParams.getTextDocument().getUri());
    // Completion only reads the AST, so it can share access with other readers of the same file.
    return new ClangInteractionPromiseImpl.Builder<>(request)
      .addReadAccessedProperties(url, ClangProperty.Ast)
      .create();
  }

  /**
   * astFileUrl is handed to the base request; the lock above uses the url from the params.
   */
  public ClangCompletionRequest(@NotNull String astFileUrl, @NotNull CompletionParams params) {
    super(astFileUrl, params);
  }

  @Override
  public @NotNull ClangInteractionType getType() {
    return ClangInteractionType.Complete;
  }

  @Override
  protected @Nullable CompletableFuture<Either<List<CLionCompletionItem>, CLionCompletionList>> sendRequestImpl(@NotNull ClangServer server,
                                                                                                                @NotNull ClangRemoteWorkspace ws) {
    return server.clionCompletion(myParams);
  }
}
