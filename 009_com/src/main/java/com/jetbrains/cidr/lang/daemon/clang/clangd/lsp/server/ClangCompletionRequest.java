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
    // The lock key is the IDE url of the AST the request is answered from, the key under which
    // reparses write that AST.
    String url = request.getAstFileUrl();
    // Completion only reads the AST, so it can share access with other readers of the same file.
    return new ClangInteractionPromiseImpl.Builder<>(request)
      .addReadAccessedProperties(url, ClangProperty.Ast)
      .create();
  }

  /**
   * astFileUrl is handed to the base request and is also what the lock above uses.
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
