package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFile;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFilesRegistry;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.concurrent.CompletableFuture;

/**
 * A request about the AST of a file; it goes out only while clangd holds the file open.
 */
public abstract class ClangASTBasedRequest<P, R> extends ClangAbstractRequest<P, R> {
  @NotNull private final ClangFilesRegistry myRegistry;
  @NotNull private final ClangFile myFile;

  protected ClangASTBasedRequest(@NotNull ClangFilesRegistry registry, @NotNull ClangFile file, @NotNull P params) {
    super(params);
    myRegistry = registry;
    myFile = file;
  }

  @NotNull
  public ClangFile getFile() {
    return myFile;
  }

  @Override
  public boolean requiresRecover() {
    return true;
  }

  @Nullable
  @Override
  protected final CompletableFuture<R> sendRequest(@NotNull ClangServer server) {
    // Returning null counts as not sent, so the response completes with null.
    if (!myRegistry.isOpenedRemotely(myFile.getUrl())) {
      return null;
    }
    return sendRequestImpl(server, myParams);
  }

  @Nullable
  protected abstract CompletableFuture<R> sendRequestImpl(@NotNull ClangServer server, @NotNull P params);
}
