/*
 * Stands in for a clangd language service when no server runs: it reports itself inactive, answers
 * every lookup with null and every request with a future already completed with null, and ignores
 * every document notification. Methods it does not override fall back to the interface defaults,
 * which also answer with nothing. Callers can hold one shared instance and call it in any order,
 * since it keeps no state.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd;

import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangLineColReplace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.telemetry.ClangTelemetry;
import com.jetbrains.cidr.lang.daemon.clang.clangd.memory.ClangMemoryUsageWatchDog;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFile;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFilesRegistry;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class DummyLanguageService implements ClangLanguageService {
  /**
   * The single shared instance; the class has no fields that change, so one object serves every
   * caller.
   */
  static public final DummyLanguageService INSTANCE = new DummyLanguageService();

  @Override
  public boolean isActive() {
    return false;
  }

  @Override
  public @Nullable ClangMemoryUsageWatchDog getMemoryUsageWatchDog() {
    return null;
  }

  @Override
  public @Nullable ClangTelemetry getTelemetry() { return null; }

  @Override
  public @Nullable ClangFile getLastClangFile(@NotNull VirtualFile virtualFile) {
    return null;
  }

  @Override
  public @Nullable ClangFile getParsedClangFile(@NotNull VirtualFile virtualFile) {
    return null;
  }

  @Override
  public @Nullable ClangFile getParsedClangFile(@NotNull VirtualFile virtualFile, boolean allowExpired, boolean notifyOnCompletion) {
    return null;
  }

  @Override
  public @NotNull CompletableFuture<List<ClangSym>> gotoDefinition(@NotNull VirtualFile virtualFile, int offset) {
    // The future is completed with null rather than an empty list, so code waiting on it must
    // handle a null value; the same holds for the AST, token, format and configuration requests
    // below.
    return CompletableFuture.completedFuture(null);
  }

  @Override
  public @NotNull CompletableFuture<String> dumpAST(@NotNull VirtualFile virtualFile, int offset) {
    return CompletableFuture.completedFuture(null);
  }

  @Override
  public @NotNull CompletableFuture<String> dumpTokens(@NotNull VirtualFile virtualFile, int offset) {
    return CompletableFuture.completedFuture(null);
  }

  @Override
  public @NotNull CompletableFuture<List<ClangLineColReplace>> formatRange(@NotNull VirtualFile virtualFile, @NotNull TextRange range, @Nullable String fallbackFormatStyle) {
    return CompletableFuture.completedFuture(null);
  }

  @Override
  public @NotNull CompletableFuture<String> requestClangFormatConfiguration(@NotNull VirtualFile virtualFile) {
    return CompletableFuture.completedFuture(null);
  }

  /**
   * Open, close, change, reparse and cancel notifications return null because no clangd file is
   * tracked for any document.
   */
  @Override
  public @Nullable ClangFile notifyDocumentOpened(@NotNull VirtualFile virtualFile, @NotNull OpenRequestId openRequestId) {
    return null;
  }

  @Override
  public @Nullable ClangFile notifyDocumentClosed(@NotNull VirtualFile virtualFile, @NotNull OpenRequestId openRequestId) {
    return null;
  }

  @Override
  public @Nullable ClangFile notifyDocumentChanged(@NotNull VirtualFile virtualFile, @NotNull DocumentEvent event) {
    return null;
  }

  @Override
  public @Nullable ClangFile notifyReparseRequired(@NotNull VirtualFile virtualFile, boolean instantly) {
    return null;
  }

  @Override
  public @Nullable ClangFile notifyCancelRequired(@NotNull VirtualFile virtualFile) {
    return null;
  }

  /**
   * Saving, moving and shutting down need no work, as there is no server or open file to update.
   */
  @Override
  public void notifyDocumentSaved(@NotNull VirtualFile file) {
  }

  @Override
  public void shutDownServer() {
  }

  @Override
  public void notifyDocumentMoved(@NotNull VirtualFile file, @NotNull String oldUrl, @NotNull String newUrl) {
  }

  @Override
  public CompletableFuture<Integer> stop() {
    // Completes at once with 0, so anything waiting for the stop goes on without delay.
    return CompletableFuture.completedFuture(0);
  }

  @Override
  public @Nullable ClangFilesRegistry getClangFilesRegistry() {
    return null;
  }
}
