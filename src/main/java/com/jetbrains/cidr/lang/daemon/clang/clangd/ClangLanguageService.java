package com.jetbrains.cidr.lang.daemon.clang.clangd;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.Disposable;
import com.intellij.util.messages.MessageBus;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCompileCommandParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionFileStats;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangIdeFacade;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangLineColReplace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.telemetry.ClangTelemetry;
import com.jetbrains.cidr.lang.daemon.clang.clangd.memory.ClangMemoryUsageWatchDog;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFile;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFilesRegistry;

import java.util.List;
import com.jetbrains.cidr.lang.highlighting.ClangBracketMatchResult;
import org.eclipse.lsp4j.Range;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Service that talks to clangd for one project. The notify methods return the ClangFile they
 * affected, or null when there is none.
 */
public interface ClangLanguageService {
  /**
   * Hands the callback the conditional directives (#if ... #endif) matching the one at the offset,
   * lines counted from 0; a service without a server answers null.
   */
  default void matchPP(@NotNull VirtualFile file, int offset, @NotNull Consumer<? super ClangResult<List<Range>>> callback) {
    callback.accept(new ClangResult<>(CompletableFuture.completedFuture(null)));
  }

  /**
   * Hands the callback the angle bracket at the offset and its partner; a service without a server
   * answers null.
   */
  default void matchAngleBracket(@NotNull VirtualFile file, int offset,
                                 @NotNull Consumer<? super ClangResult<ClangBracketMatchResult>> callback) {
    callback.accept(new ClangResult<>(CompletableFuture.completedFuture(null)));
  }

  boolean isActive();

  @Nullable ClangMemoryUsageWatchDog getMemoryUsageWatchDog();

  @Nullable ClangTelemetry getTelemetry();

  @NotNull CompletableFuture<List<ClangSym>> gotoDefinition(@NotNull VirtualFile virtualFile, int offset);

  @NotNull CompletableFuture<List<ClangLineColReplace>> formatRange(@NotNull VirtualFile virtualFile, @NotNull TextRange range, @Nullable String fallbackStyle);

  @NotNull CompletableFuture<String> requestClangFormatConfiguration(@NotNull VirtualFile virtualFile);

  @NotNull CompletableFuture<String> dumpAST(@NotNull VirtualFile virtualFile, int offset);

  @NotNull CompletableFuture<String> dumpTokens(@NotNull VirtualFile virtualFile, int offset);

  /**
   * Hands the callback the tokens request, whose text it may wait for.
   */
  default void dumpTokens(@NotNull VirtualFile virtualFile, int offset, @NotNull Consumer<? super ClangResult<String>> callback) {
    callback.accept(new ClangResult<>(dumpTokens(virtualFile, offset)));
  }

  /**
   * The server's timings of its actions on the file; null when the server gives none.
   */
  default @NotNull CompletableFuture<ClionFileStats> requestTimingStats(@NotNull VirtualFile file) {
    return CompletableFuture.completedFuture(null);
  }

  /**
   * The files at the URLs preprocessed as clangd parses them, for a bug report; a service without a
   * server answers null.
   */
  default @NotNull CompletableFuture<ClangPreprocessedReport> generatePreprocessedReport(@NotNull List<String> urls) {
    return CompletableFuture.completedFuture(null);
  }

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
  /**
   * The action applied to the file as clangd last parsed it; null when it was not parsed.
   */
  default <T, E extends Throwable> T computeWithParsed(@NotNull VirtualFile file, @NotNull ThrowableFunction<ClangFile, T, E> action) throws E {
    return action.apply(getParsedClangFile(file));
  }

  default int getVersion(@NotNull VirtualFile virtualFile) {
    return -1;
  }

  /**
   * The debug hooks default to no-ops, so an implementation only overrides the ones it supports.
   */
  /**
   * The process id of the clangd server; -1 when it is not known.
   */
  default int getServerPid() {
    return -1;
  }

  default void debugDumpCompilationDatabase() { }

  default void debugDumpUnsavedFiles() { }

  default void debugDumpMemoryStat() { }

  default void debugDumpServerState() { }

  default void debugCrashServer() { }

  default void waitUntilTasksFinished() { }

  /**
   * The converter between IDE URLs and clangd URIs the service uses.
   */
  default @NotNull ClangUrlConverter getUrlConverter() {
    return new ClangUrlConverter();
  }

  /**
   * The daemon context the service runs in; null for a service that runs no daemon.
   */
  default ClangDaemonContext getContext() {
    return null;
  }

  /**
   * The IDE facade of the daemon context; null for a service that runs no daemon.
   */
  default ClangIdeFacade getClangIdeFacade() {
    ClangDaemonContext context = getContext();
    return context != null ? context.getIdeFacade() : null;
  }

  /**
   * Tells clangd the C++20 modules of the project: parallel lists, index i describing one module.
   */
  default void notifyModuleMappingChanged(@NotNull List<String> moduleNames,
                                          @NotNull List<ClionCompileCommandParams> moduleCompileCommands,
                                          @NotNull List<String> modulePPDefines) { }

  /**
   * Replaces the whole text of the document at the URL (a file the IDE may not have, such as a
   * generated module map).
   */
  default void notifyDocumentChanged(@NotNull String url, @NotNull String content) { }

  /**
   * The bus the service's server and memory events are published on.
   */
  default @NotNull MessageBus getMessageBus() {
    return ApplicationManager.getApplication().getMessageBus();
  }

  /**
   * Disposed when the service stops; listeners of the service are tied to it.
   */
  default @NotNull Disposable getAssociatedDisposable() {
    return ApplicationManager.getApplication();
  }

  /**
   * Whether this is the indexer's service rather than the one the editor works with.
   */
  default boolean isIndexer() {
    return false;
  }

  /**
   * Names the service among the project's clangd services: "indexer" for the indexer's, "main" for
   * the one the editor works with.
   */
  default @NotNull String getDescriptor() {
    return isIndexer() ? "indexer" : "main";
  }

  /**
   * The symbols of the index whose names match the query; only those of the IDE's own index when
   * asked.
   */
  default @NotNull CompletableFuture<List<String>> getSymbols(@NotNull String query, boolean onlyCLionIndex) {
    return CompletableFuture.completedFuture(List.of());
  }

  /**
   * The references the index holds to the symbols matching the query.
   */
  default @NotNull CompletableFuture<List<String>> getReferences(@NotNull String query, boolean onlyCLionIndex) {
    return CompletableFuture.completedFuture(List.of());
  }

  /**
   * Hands the callback what clangd tells of the symbol at the offset (its value, offset, size and
   * padding); this service runs no clangd, so nothing.
   */
  default void getHoverInfo(@NotNull VirtualFile file, int offset,
                            @NotNull Consumer<? super ClangResult<com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClionHoverInfo>> callback) {
    callback.accept(new ClangResult<>(CompletableFuture.completedFuture(null)));
  }

  /**
   * Hands the callback a supplier of the file's inlay hints (ClangdInlayHintData) as configured;
   * this service runs no clangd, so none.
   */
  default void getInlayHints(@NotNull VirtualFile file,
                             @NotNull com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangNamehintConfigParams nameHints,
                             @NotNull com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangTypehintConfigParams typeHints,
                             @NotNull Consumer<? super ClangResult<com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.client.CachingSupplier>> callback) {
    callback.accept(new ClangResult<>(CompletableFuture.completedFuture(null)));
  }

  /**
   * Hands the callback the definitions of the symbol at the offset, which it may wait for.
   */
  default void gotoDefinition(@NotNull VirtualFile virtualFile, int offset, @NotNull Consumer<? super ClangResult<List<ClangSym>>> callback) {
    callback.accept(new ClangResult<>(gotoDefinition(virtualFile, offset)));
  }

  /**
   * Hands the callback the macro call at the offset substituted the given number of levels deep,
   * with the range it replaces; this service has no such request, so nothing.
   */
  default void preprocessSubstitution(@NotNull VirtualFile file, int offset, int depth,
                                      @NotNull Consumer<? super ClangResult<com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionClangPreprocessResult>> callback) {
    callback.accept(new ClangResult<>(CompletableFuture.completedFuture(null)));
  }
}
