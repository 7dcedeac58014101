package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.intellij.openapi.util.Pair;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFile;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Describes a request together with the file properties it reads and writes, so a scheduler can
 * order it against other requests.
 */
public interface ClangRequestPromise {
  @NotNull
  ClangRequestType getRequestType();

  /**
   * The future may still be pending for deferred requests, as with the heavy builder.
   */
  @NotNull
  CompletableFuture<? extends ClangRequest> getRequest();

  /**
   * Each list here may be null, which means none were declared.
   */
  @Nullable
  List<ClangFile> getAssociatedFiles();

  @Nullable
  List<Pair<String, ClangProperty>> getWrittenProperties();

  @Nullable
  List<Pair<String, ClangProperty>> getReadProperties();

  /**
   * Whether the request may be reordered when scheduled.
   */
  boolean isRearrangeable();

  /**
   * Whether the {@link ClangRequest} is created immediately when the promise is scheduled.
   */
  boolean isImmediate();
}
