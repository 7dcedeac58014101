/*
 * Defines a Clang language service whose methods all have defaults that do nothing or return an
 * empty result, so an implementation overrides only what it supports. The consumer methods call
 * their consumer at once on the caller's thread, passing a result built around an already
 * completed null future. The parse methods call the given function with a null parse response and
 * return whatever it returns. Most future-returning methods complete with null, so callers must
 * handle null. Document notifications are ignored, and the flag and number getters return false or
 * -1.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd;

import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ThrowableConsumer;
import com.intellij.util.messages.MessageBus;
import com.jetbrains.cidr.lang.daemon.clang.clangd.completion.CLionCompletionItem;
import com.jetbrains.cidr.lang.daemon.clang.clangd.completion.CLionCompletionList;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionFileStats;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangCommandLineArgument;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangLineColReplace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangMemoryUsageInfo;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangOptionsFlags;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.telemetry.ClangTelemetry;
import com.jetbrains.cidr.lang.daemon.clang.clangd.memory.ClangMemoryUsageWatchDog;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangLocalWorkspace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangParseResponse;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.CompletionTriggerKind;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ClangLanguageService {
  /**
   * Unlike the other defaults, this one throws instead of returning an empty value, so any
   * implementation asked for a bus must override it.
   */
  @NotNull
  default MessageBus getMessageBus() {
    throw new UnsupportedOperationException("Not supported.");
  }

  default boolean isActive() {
    return false;
  }

  @Nullable
  default ClangMemoryUsageWatchDog getMemoryUsageWatchDog() {
    return null;
  }

  @Nullable
  default ClangTelemetry getTelemetry() {
    return null;
  }

  /**
   * The consumer runs before this method returns, with a result labelled "gotoDefinition" whose
   * future already holds null, so an exception of type E from the consumer reaches the caller
   * directly.
   */
  default <E extends Throwable> void gotoDefinition(@NotNull VirtualFile file, int offset, @NotNull ClangResultConsumer<List<ClangSym>, E> consumer) throws E {
    consumer.consume(new ClangResultImpl<>("gotoDefinition", CompletableFuture.completedFuture(null)));
  }

  /**
   * The trigger kind and the clangdOnlyMode flag are ignored here; the completed null value means
   * neither side of the Either is present.
   */
  default <E extends Throwable> void complete(@NotNull VirtualFile file, int offset, @NotNull CompletionTriggerKind kind, boolean clangdOnlyMode, @NotNull ClangResultConsumer<Either<List<CLionCompletionItem>, CLionCompletionList>, E> consumer) throws E {
    consumer.consume(new ClangResultImpl<>("complete", CompletableFuture.completedFuture(null)));
  }

  default <E extends Throwable> void dumpAST(@NotNull VirtualFile file, int offset, @NotNull ClangResultConsumer<String, E> consumer) throws E {
    consumer.consume(new ClangResultImpl<>("dumpAST", CompletableFuture.completedFuture(null)));
  }

  default <E extends Throwable> void dumpTokens(@NotNull VirtualFile file, int offset, @NotNull ClangResultConsumer<String, E> consumer) throws E {
    consumer.consume(new ClangResultImpl<>("dumpTokens", CompletableFuture.completedFuture(null)));
  }

  /**
   * The future completes with null rather than an empty edit list, so callers must tell "no
   * answer" apart from "nothing to change".
   */
  @NotNull
  default CompletableFuture<List<ClangLineColReplace>> formatRange(@NotNull VirtualFile file, @NotNull TextRange range, @Nullable String style) {
    return CompletableFuture.completedFuture(null);
  }

  @NotNull
  default CompletableFuture<List<ClangLineColReplace>> indentLine(@NotNull VirtualFile file, int lineStartOffset, @Nullable String style) {
    return CompletableFuture.completedFuture(null);
  }

  @NotNull
  default CompletableFuture<String> requestClangFormatConfiguration(@NotNull VirtualFile codeFile) {
    return CompletableFuture.completedFuture(null);
  }

  @NotNull
  default CompletableFuture<ClionFileStats> requestTimingStats(@NotNull VirtualFile file) {
    return CompletableFuture.completedFuture(null);
  }

  @NotNull
  default CompletableFuture<String> preprocess(@NotNull VirtualFile file) {
    return CompletableFuture.completedFuture(null);
  }

  /**
   * The function receives null instead of a parse response and its return value becomes this
   * method's result, so functions passed here must accept null.
   */
  default <T, E extends Throwable> T computeWithParsed(@NotNull VirtualFile file, @NotNull ThrowableFunction<ClangParseResponse, T, E> consumer) throws E {
    return consumer.apply(null);
  }

  default <E extends Throwable> void runWithParsed(@NotNull VirtualFile file, @NotNull ThrowableConsumer<ClangParseResponse, E> consumer) throws E {
    consumer.consume(null);
  }

  /**
   * By default this behaves the same as computeWithParsed: no file is opened and the function
   * still gets null.
   */
  default <T, E extends Throwable> T computeWithOpenedAndParsed(@NotNull VirtualFile file, @NotNull ThrowableFunction<ClangParseResponse, T, E> consumer) throws E {
    return consumer.apply(null);
  }

  default <E extends Throwable> void runWithOpenedAndParsed(@NotNull VirtualFile file, @NotNull ThrowableConsumer<ClangParseResponse, E> consumer) throws E {
    consumer.consume(null);
  }

  @Nullable
  default ClangParseResponse getParsed(@NotNull VirtualFile file) {
    return null;
  }

  /**
   * Returns false and keeps no record of the request id, and notifyDocumentClosed below ignores
   * the id too, so open and close calls are not paired by default.
   */
  default boolean notifyDocumentOpened(@NotNull VirtualFile file, @NotNull OpenRequestId openRequestId) {
    return false;
  }

  default void notifyDocumentClosed(@NotNull VirtualFile file, @NotNull OpenRequestId openRequestId) {
  }

  default void notifyDocumentChanged(@NotNull VirtualFile file, @NotNull DocumentEvent event) {
  }

  default void notifyReparseRequired(@NotNull VirtualFile file) {
  }

  default void notifyDocumentSaved(@NotNull VirtualFile file) {
  }

  default void notifyDocumentMoved(@NotNull VirtualFile newFile, @NotNull String oldUrl, @NotNull String newUrl) {
  }

  /**
   * Unlike the other future-returning defaults, this one completes with an empty list rather than
   * null, and both flag sets are ignored.
   */
  @NotNull
  default CompletableFuture<List<? extends ClangCommandLineArgument>> parseCommandLine(@NotNull List<String> switches,
                                                                                       @Nullable EnumSet<ClangOptionsFlags> flagsToInclude,
                                                                                       @Nullable EnumSet<ClangOptionsFlags> flagsToExclude) {
    return CompletableFuture.completedFuture(Collections.emptyList());
  }

  /**
   * Completes at once with 0.
   */
  default CompletableFuture<Integer> shutDownServer() {
    return CompletableFuture.completedFuture(0);
  }

  default boolean isFileBanned(@NotNull String url) {
    return false;
  }

  default boolean isDummy() {
    return false;
  }

  @NotNull
  default ClangStopData stop() {
    return ClangStopData.EMPTY;
  }

  @Nullable
  default ClangLocalWorkspace getLocalWorkspace() {
    return null;
  }

  @NotNull
  default CompletableFuture<ClangCrashReport> generateCrashReport(@NotNull List<String> urls) {
    return CompletableFuture.completedFuture(null);
  }

  /**
   * -1 is returned instead of a process id.
   */
  default int getServerPid() {
    return -1;
  }

  @NonNls
  @NotNull
  default String getNativeStacktrace() {
    // A fixed, non-localized text is returned in place of a real stack trace.
    return "unavailable";
  }

  default int getVersion(@NotNull VirtualFile file) {
    return -1;
  }

  default void debugDumpCompilationDatabase() {
  }

  default void debugDumpUnsavedFiles() {
  }

  /**
   * Returns an empty string rather than null, whatever url is given.
   */
  default String debugDumpUsages(@NotNull String url) {
    return "";
  }

  @NotNull
  default CompletableFuture<ClangMemoryUsageInfo> debugDumpMemoryStat() {
    return CompletableFuture.completedFuture(null);
  }

  default void debugCrashServer() {
  }

  /**
   * Returns at once, since the default has no tasks to wait for.
   */
  default void waitUntilTasksFinished() {
  }
}
