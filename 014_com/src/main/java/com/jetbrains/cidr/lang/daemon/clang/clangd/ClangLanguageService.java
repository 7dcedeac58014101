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

/**
 * Service that talks to clangd for one project. The notify methods return the ClangFile they
 * affected, or null when there is none.
 */
public interface ClangLanguageService {
  boolean isActive();

  @Nullable ClangMemoryUsageWatchDog getMemoryUsageWatchDog();

  @Nullable ClangTelemetry getTelemetry();

  @NotNull CompletableFuture<List<ClangSym>> gotoDefinition(@NotNull VirtualFile virtualFile, int offset);

  @NotNull CompletableFuture<List<ClangLineColReplace>> formatRange(@NotNull VirtualFile virtualFile, @NotNull TextRange range, @Nullable String fallbackStyle);

  @NotNull CompletableFuture<String> requestClangFormatConfiguration(@NotNull VirtualFile virtualFile);

  @NotNull CompletableFuture<String> dumpAST(@NotNull VirtualFile virtualFile, int offset);

  @NotNull CompletableFuture<String> dumpTokens(@NotNull VirtualFile virtualFile, int offset);

  @Nullable ClangFile getLastClangFile(@NotNull VirtualFile virtualFile);

  @Nullable ClangFile getParsedClangFile(@NotNull VirtualFile virtualFile);

  @Nullable ClangFile getParsedClangFile(@NotNull VirtualFile virtualFile, boolean allowExpired, boolean notifyOnCompletion);

  @Nullable ClangFile notifyDocumentOpened(@NotNull VirtualFile file,
                                           @NotNull OpenRequestId openRequestId);

  @Nullable ClangFile notifyDocumentClosed(@NotNull VirtualFile file,
                                           @NotNull OpenRequestId openRequestId);

  @Nullable ClangFile notifyDocumentChanged(@NotNull VirtualFile file, @NotNull DocumentEvent event);

  @Nullable ClangFile notifyReparseRequired(@NotNull VirtualFile file, boolean instantly);

  @Nullable ClangFile notifyCancelRequired(@NotNull VirtualFile file);

  void notifyDocumentSaved(@NotNull VirtualFile file);

  void notifyDocumentMoved(@NotNull VirtualFile file, @NotNull String oldUrl, @NotNull String newUrl);

  void shutDownServer();

  CompletableFuture<Integer> stop();

  @Nullable ClangFilesRegistry getClangFilesRegistry();

  /**
   * -1 means the service tracks no version for the file. Implementations that track versions
   * override this.
   */
  default int getVersion(@NotNull VirtualFile virtualFile) {
    return -1;
  }

  /**
   * The debug hooks default to no-ops, so an implementation only overrides the ones it supports.
   */
  default void debugDumpCompilationDatabase() { }

  default void debugDumpUnsavedFiles() { }

  default void debugDumpMemoryStat() { }

  default void debugDumpServerState() { }

  default void debugCrashServer() { }

  default void waitUntilTasksFinished() { }
}
