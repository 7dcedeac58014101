/*
 * Declares what the IDE asks of a clangd-backed language service: navigation, completion and
 * dumps, formatting, parse access, document lifecycle notifications, command-line parsing and
 * shutdown. Results come back either as futures or through a ClangResultConsumer, which is given a
 * ClangResultImpl labelled with the request's method name. Many operations have defaults that
 * yield no data: a future already completed with null, or a callback handed null. An
 * implementation therefore overrides only what it supports, and callers must read null as "no
 * answer".
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd;

import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ThrowableConsumer;
import com.jetbrains.cidr.lang.daemon.clang.clangd.completion.CLionCompletionItem;
import com.jetbrains.cidr.lang.daemon.clang.clangd.completion.CLionCompletionList;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionFileStats;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangCommandLineArgument;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangLineColReplace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangOptionsFlags;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.telemetry.ClangTelemetry;
import com.jetbrains.cidr.lang.daemon.clang.clangd.memory.ClangMemoryUsageWatchDog;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangLocalWorkspace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangParseResponse;

import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.CompletionTriggerKind;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ClangLanguageService {
  boolean isActive();

  @Nullable
  ClangMemoryUsageWatchDog getMemoryUsageWatchDog();

  @Nullable
  ClangTelemetry getTelemetry();

  /**
   * The default calls the consumer synchronously on the calling thread, with a future that is
   * already done and holds null. Any checked exception of type E that the consumer throws passes
   * straight out of this call.
   */
  default <E extends Throwable> void gotoDefinition(@NotNull final VirtualFile file, final int offset,
                                                    @NotNull final ClangResultConsumer<List<ClangSym>, E> consumer) throws E {
    consumer.consume(new ClangResultImpl<>("gotoDefinition", CompletableFuture.completedFuture(null)));
  }

  default <E extends Throwable> void complete(@NotNull final VirtualFile file, final int offset,
                                              @NotNull final CompletionTriggerKind triggerKind,
                                              @NotNull ClangResultConsumer<Either<List<CLionCompletionItem>, CLionCompletionList>, E> consumer)
    throws E {
    // Follows the same pattern as gotoDefinition; each default passes its own method name as the
    // result's label.
    consumer.consume(new ClangResultImpl<>("complete", CompletableFuture.completedFuture(null)));
  }

  default <E extends Throwable> void dumpAST(@NotNull final VirtualFile file, final int offset,
                                             @NotNull final ClangResultConsumer<String, E> consumer) throws E {
    consumer.consume(new ClangResultImpl<>("dumpAST", CompletableFuture.completedFuture(null)));
  }

  default <E extends Throwable> void dumpTokens(@NotNull final VirtualFile file, final int offset,
                                                @NotNull final ClangResultConsumer<String, E> consumer) throws E {
    consumer.consume(new ClangResultImpl<>("dumpTokens", CompletableFuture.completedFuture(null)));
  }

  /**
   * Has no default, so every implementation must supply a future; DummyLanguageService completes
   * it with null rather than an empty list.
   */
  @NotNull
  CompletableFuture<List<ClangLineColReplace>> formatRange(@NotNull VirtualFile file, @NotNull TextRange range, @Nullable String overrideFormatStyle);

  @NotNull
  CompletableFuture<List<ClangLineColReplace>> indentLine(@NotNull VirtualFile file, int lineStartOffset, @Nullable String overrideFormatStyle);

  @NotNull
  CompletableFuture<String> requestClangFormatConfiguration(@NotNull VirtualFile file);

  /**
   * Completed with null rather than an empty stats object, so dependent stages must null-check the
   * value before reading it.
   */
  @NotNull
  default CompletableFuture<ClionFileStats> requestTimingStats(@NotNull VirtualFile file) {
    return CompletableFuture.completedFuture(null);
  }

  @NotNull
  default CompletableFuture<String> preprocess(@NotNull VirtualFile file) {
    return CompletableFuture.completedFuture(null);
  }

  /**
   * The default hands null to the function in place of a parse response and returns whatever the
   * function computes. Every caller's function must therefore accept a null ClangParseResponse.
   */
  default <T, E extends Throwable> T computeWithParsed(@NotNull VirtualFile vf, @NotNull ThrowableFunction<ClangParseResponse, T, E> consumer) throws E {
    return consumer.apply(null);
  }

  default <E extends Throwable> void runWithParsed(@NotNull VirtualFile vf, @NotNull ThrowableConsumer<ClangParseResponse, E> consumer) throws E {
    consumer.consume(null);
  }

  /**
   * By default the OpenedAndParsed variants behave exactly like computeWithParsed and
   * runWithParsed, passing null to the callback.
   */
  default <T, E extends Throwable> T computeWithOpenedAndParsed(@NotNull VirtualFile vf, @NotNull ThrowableFunction<ClangParseResponse, T, E> consumer) throws E {
    return consumer.apply(null);
  }

  default <E extends Throwable> void runWithOpenedAndParsed(@NotNull VirtualFile vf, @NotNull ThrowableConsumer<ClangParseResponse, E> consumer) throws E {
    consumer.consume(null);
  }

  /**
   * Null by default, meaning no parse result is available for the file.
   */
  @Nullable
  default ClangParseResponse getParsed(@NotNull VirtualFile vf) {
    return null;
  }

  boolean notifyDocumentOpened(@NotNull VirtualFile file, @NotNull OpenRequestId openRequestId);

  void notifyDocumentClosed(@NotNull VirtualFile file, @NotNull OpenRequestId openRequestId);

  void notifyDocumentChanged(@NotNull VirtualFile file, @NotNull DocumentEvent event);

  void notifyReparseRequired(@NotNull VirtualFile file);

  void notifyDocumentSaved(@NotNull VirtualFile file);

  void notifyDocumentMoved(@NotNull VirtualFile file, @NotNull String oldUrl, @NotNull String newUrl);

  @NotNull
  CompletableFuture<List<? extends ClangCommandLineArgument>> parseCommandLine(@NotNull List<String> cmdLine,
                                                                               @Nullable EnumSet<ClangOptionsFlags> flagsToInclude,
                                                                               @Nullable EnumSet<ClangOptionsFlags> flagsToExclude);

  /**
   * Both shutDownServer and stop return Integer futures; DummyLanguageService completes each with
   * 0.
   */
  CompletableFuture<Integer> shutDownServer();

  /**
   * The default of false excludes no file unless an implementation overrides it.
   */
  default boolean isFileBanned(@NotNull final String fileUrl) {
    return false;
  }

  /**
   * Among the shown types, only DummyLanguageService overrides this to return true, so callers can
   * tell the fallback apart from a real service.
   */
  default boolean isDummy() {
    return false;
  }

  @NotNull
  CompletableFuture<Integer> stop();

  @Nullable
  ClangLocalWorkspace getLocalWorkspace();

  /**
   * The default completes with null instead of a ClangCrashReport, so callers must handle a
   * missing report even when fileUrls is non-empty.
   */
  @NotNull
  default CompletableFuture<ClangCrashReport> generateCrashReport(@NotNull final List<String> fileUrls) {
    return CompletableFuture.completedFuture(null);
  }

  /**
   * Returns -1 by default for any file whose version is not tracked.
   */
  default int getVersion(@NotNull final VirtualFile vf) {
    return -1;
  }

  default void debugDumpCompilationDatabase() {
    //todo implement
  }

  default void debugDumpUnsavedFiles() {
    //todo implement
  }

  default String debugDumpUsages(@NotNull final String fileUrl) {
    //todo implement
    return "";
  }

  default void debugDumpMemoryStat() {
    //todo implement
  }

  default void debugCrashServer() {
    //todo implement
  }

  default void waitUntilTasksFinished() {
    //todo implement
  }

  default int getServerPid() {
    return -1; //todo implement
  }
}
