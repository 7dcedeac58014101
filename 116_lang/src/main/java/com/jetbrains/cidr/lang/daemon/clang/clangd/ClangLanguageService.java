/*
 * Defines the operations the IDE calls on a clang-based language service: navigation, completion,
 * line markers, inlay hints, formatting, access to parse results, document lifecycle
 * notifications, server start and stop, and debugging aids. Every method has a default that does
 * no real work. Callback-style requests pass their consumer a ClangResultImpl wrapping an already
 * completed future, and future-returning methods return completed futures. Notifications do
 * nothing, and accessors either throw UnsupportedOperationException or return null, empty, false
 * or -1. An implementation can therefore override only what it supports, but it still reports
 * isDummy as true unless it overrides that method too.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ThrowableConsumer;
import com.intellij.util.messages.MessageBus;
import com.jetbrains.cidr.lang.daemon.clang.clangd.completion.CLionCompletionItem;
import com.jetbrains.cidr.lang.daemon.clang.clangd.completion.CLionCompletionKind;
import com.jetbrains.cidr.lang.daemon.clang.clangd.completion.CLionCompletionList;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangIdeFacade;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.client.CachingSupplier;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionSymbolInformation;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangNamehintConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangTypehintConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionFileStats;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionLineMarker;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishDiagnosticsParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionTestRunLineMarker;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangCommandLineArgument;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangLineColReplace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangMemoryUsageInfo;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangOptionsFlags;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangdInlayHintData;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.telemetry.ClangTelemetry;
import com.jetbrains.cidr.lang.daemon.clang.clangd.memory.ClangMemoryUsageWatchDog;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangLocalWorkspace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangParseResponse;
import com.jetbrains.cidr.lang.daemon.clang.usages.ClangFoundUsage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.CompletionTriggerKind;
import org.eclipse.lsp4j.SignatureHelp;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ClangLanguageService {

  /**
   * Each call creates a new disposable that is not attached to any parent, so two calls never
   * return the same object, and nothing here ever disposes it.
   */
  @NotNull
  default Disposable getAssociatedDisposable() {
    return Disposer.newDisposable();
  }

  /**
   * Returns an empty string by default; getWslMsId below does the same.
   */
  @NotNull
  default String getDescriptor() {
    return "";
  }

  @NotNull
  default String getWslMsId() {
    return "";
  }

  /**
   * Unlike most defaults, this accessor throws instead of returning null, which keeps the NotNull
   * contract. Callers may reach it and the next two accessors only on implementations that
   * override them.
   */
  @NotNull
  default MessageBus getMessageBus() {
    throw new UnsupportedOperationException("Not supported.");
  }

  @NotNull
  default ClangIdeFacade getClangIdeFacade() {
    throw new UnsupportedOperationException("Not supported.");
  }

  @NotNull
  default ClangUrlConverter getUrlConverter() {
    throw new UnsupportedOperationException("Not supported.");
  }

  /**
   * Reports false by default, so a caller that checks this first never sends requests to the
   * default implementation.
   */
  default boolean isActive() {
    return false;
  }

  /**
   * Null means no memory watchdog is available. The telemetry accessor below follows the same
   * convention, so callers must check for null.
   */
  @Nullable
  default ClangMemoryUsageWatchDog getMemoryUsageWatchDog() {
    return null;
  }

  @Nullable
  default ClangTelemetry getTelemetry() {
    return null;
  }

  /**
   * The consumer runs synchronously inside this call and receives a result that is already
   * complete. Any exception of type E that it throws propagates to the caller. The string is the
   * label passed to ClangResultImpl, and here the completed value is null rather than an empty
   * list.
   */
  default <E extends Throwable> void gotoDefinition(@NotNull VirtualFile file, int offset, @NotNull ClangResultConsumer<List<ClangSym>, E> consumer) throws E {
    consumer.consume(new ClangResultImpl<>("gotoDefinition", CompletableFuture.completedFuture(null)));
  }

  default <E extends Throwable> void gotoTypeDeclaration(@NotNull VirtualFile file, int offset, @NotNull ClangResultConsumer<List<ClangSym>, E> consumer) throws E {
    // The label passed here is "clionTypeDeclaration" rather than the method name, and the
    // completed value is null.
    consumer.consume(new ClangResultImpl<>("clionTypeDeclaration", CompletableFuture.completedFuture(null)));
  }

  default <E extends Throwable> void findUsages(@NotNull VirtualFile file, int offset, @NotNull ClangResultConsumer<List<ClangFoundUsage>, E> consumer) throws E {
    // Unlike gotoDefinition, this completes with an empty list rather than null, so consumers
    // always see a list.
    consumer.consume(new ClangResultImpl<>("findUsages", CompletableFuture.completedFuture(Collections.emptyList())));
  }

  /**
   * Ignores every input, including the full file text and postfixTemplates, which is not annotated
   * and so may be null, and completes with null.
   */
  default <E extends Throwable> void complete(@NotNull VirtualFile file, int line, int column, @NotNull String fileText, @NotNull CompletionTriggerKind kind, @NotNull CLionCompletionKind completionKind, Pair<Integer, ArrayList<String>> postfixTemplates, @NotNull ClangResultConsumer<Either<List<CLionCompletionItem>, CLionCompletionList>, E> consumer) throws E {
    consumer.consume(new ClangResultImpl<>("complete", CompletableFuture.completedFuture(null)));
  }

  /**
   * Takes a range from fromOffset to toOffset. This method and getSlowLineMarkers both complete
   * with null by default.
   */
  default <E extends Throwable> void getFastLineMarkers(@NotNull VirtualFile file, int fromOffset, int toOffset, @NotNull ClangResultConsumer<List<ClionLineMarker>, E> consumer) throws E {
    consumer.consume(new ClangResultImpl<>("getFastLineMarkers", CompletableFuture.completedFuture(null)));
  }

  default <E extends Throwable> void getSlowLineMarkers(@NotNull VirtualFile file, int fromOffset, int toOffset, @NotNull ClangResultConsumer<List<ClionLineMarker>, E> consumer) throws E {
    consumer.consume(new ClangResultImpl<>("getSlowLineMarkers", CompletableFuture.completedFuture(null)));
  }

  default <E extends Throwable> void getTestLineMarkers(@NotNull VirtualFile file, @NotNull List<String> enabledTestFrameworksNames, @NotNull ClangResultConsumer<List<ClionTestRunLineMarker>, E> consumer) throws E {
    // The result label is "getTestRunLineMarkers", which differs from the method name.
    consumer.consume(new ClangResultImpl<>("getTestRunLineMarkers", CompletableFuture.completedFuture(null)));
  }

  /**
   * Either hint configuration may be null, and the consumer is given a null CachingSupplier.
   */
  default <E extends Throwable> void getInlayHints(@NotNull VirtualFile file, @Nullable ClionClangNamehintConfigParams parameterConfig, @Nullable ClionClangTypehintConfigParams typeConfig, @NotNull ClangResultConsumer<CachingSupplier<ClangdInlayHintData>, E> consumer) throws E {
    consumer.consume(new ClangResultImpl<>("getInlayHints", CompletableFuture.completedFuture(null)));
  }

  default <E extends Throwable> void getSignatureHelp(@NotNull VirtualFile file, int offset, @NotNull ClangResultConsumer<SignatureHelp, E> consumer) throws E {
    consumer.consume(new ClangResultImpl<>("getSignatureHelp", CompletableFuture.completedFuture(null)));
  }

  default <E extends Throwable> void dumpAST(@NotNull VirtualFile file, int offset, @NotNull ClangResultConsumer<String, E> consumer) throws E {
    consumer.consume(new ClangResultImpl<>("dumpAST", CompletableFuture.completedFuture(null)));
  }

  default <E extends Throwable> void dumpTokens(@NotNull VirtualFile file, int offset, @NotNull ClangResultConsumer<String, E> consumer) throws E {
    consumer.consume(new ClangResultImpl<>("dumpTokens", CompletableFuture.completedFuture(null)));
  }

  /**
   * The future completes with null rather than an empty list, so join() returns null. The
   * indentation, clang-format configuration, timing and preprocess requests below behave the same
   * way.
   */
  @NotNull
  default CompletableFuture<List<ClangLineColReplace>> formatRange(@NotNull VirtualFile file, @NotNull TextRange range, @Nullable String style, int cursorOffset) {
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
   * Invokes the function at once on the calling thread with a null parse response and returns its
   * result. Functions passed here must therefore accept null, and exceptions of type E pass
   * through unchanged.
   */
  default <T, E extends Throwable> T computeWithParsed(@NotNull VirtualFile file, @NotNull ThrowableFunction<ClangParseResponse, T, E> consumer) throws E {
    return consumer.apply(null);
  }

  /**
   * This is the void form of computeWithParsed: the consumer is called once with null.
   */
  default <E extends Throwable> void runWithParsed(@NotNull VirtualFile file, @NotNull ThrowableConsumer<ClangParseResponse, E> consumer) throws E {
    consumer.consume(null);
  }

  /**
   * This default does not open or parse anything first; it behaves exactly like computeWithParsed.
   */
  default <T, E extends Throwable> T computeWithOpenedAndParsed(@NotNull VirtualFile file, @NotNull ThrowableFunction<ClangParseResponse, T, E> consumer) throws E {
    return consumer.apply(null);
  }

  default <E extends Throwable> void runWithOpenedAndParsed(@NotNull VirtualFile file, @NotNull ThrowableConsumer<ClangParseResponse, E> consumer) throws E {
    consumer.consume(null);
  }

  /**
   * Returns null by default; this is the only accessor for a parse result that does not use a
   * callback.
   */
  @Nullable
  default ClangParseResponse getParsed(@NotNull VirtualFile file) {
    return null;
  }

  /**
   * Completes with an empty list regardless of query and onlyStatic.
   */
  @NotNull
  default CompletableFuture<List<CLionSymbolInformation>> getSymbols(@NotNull String query, boolean onlyStatic) {
    return CompletableFuture.completedFuture(Collections.emptyList());
  }

  /**
   * Returns false by default. The same OpenRequestId type is also passed to notifyDocumentClosed.
   */
  default boolean notifyDocumentOpened(@NotNull VirtualFile file, @NotNull OpenRequestId openRequestId) {
    return false;
  }

  default void notifyDocumentClosed(@NotNull VirtualFile file, @NotNull OpenRequestId openRequestId) {
  }

  /**
   * Document change, reparse, save, move, compilation database and index notifications below are
   * all no-ops by default.
   */
  default void notifyDocumentChanged(@NotNull VirtualFile file, @NotNull DocumentEvent event) {
  }

  default void notifyReparseRequired(@NotNull VirtualFile file) {
  }

  default void notifyDocumentSaved(@NotNull VirtualFile file) {
  }

  default void notifyDocumentMoved(@NotNull VirtualFile newFile, @NotNull String oldUrl, @NotNull String newUrl) {
  }

  default void notifySetCDB(@NotNull Collection<VirtualFile> forFiles) {
  }

  default void notifyLoadIndex(@NotNull List<String> deletedSymbolsPaths, @NotNull String symbolsDirPath) {
  }

  default void notifyLoadGraph(@NotNull String path) {
  }

  default void notifyIndexPartFinished(@NotNull String path) {
  }

  /**
   * Either flag set may be null. The default completes with an empty list without reading the
   * switches.
   */
  @NotNull
  default CompletableFuture<List<? extends ClangCommandLineArgument>> parseCommandLine(@NotNull List<String> switches,
                                                                                       @Nullable EnumSet<ClangOptionsFlags> flagsToInclude,
                                                                                       @Nullable EnumSet<ClangOptionsFlags> flagsToExclude) {
    return CompletableFuture.completedFuture(Collections.emptyList());
  }

  /**
   * Completes with false, so a caller waiting on startup receives false rather than an exception.
   */
  @NotNull
  default CompletableFuture<Boolean> startUpServer() {
    return CompletableFuture.completedFuture(false);
  }

  /**
   * This method and stop both return the shared ClangStopData.EMPTY instance instead of null.
   */
  @NotNull
  default ClangStopData shutDownServer() {
    return ClangStopData.EMPTY;
  }

  default boolean isFileBanned(@NotNull String url) {
    return false;
  }

  /**
   * This is the only default in the interface that answers true. A real implementation must
   * override it, or callers will keep treating the service as a dummy.
   */
  default boolean isDummy() {
    return true;
  }

  @NotNull
  default ClangStopData stop() {
    return ClangStopData.EMPTY;
  }

  /**
   * Null means no local workspace is associated with the service.
   */
  @Nullable
  default ClangLocalWorkspace getLocalWorkspace() {
    return null;
  }

  @NotNull
  default String getClangdModulesPath() {
    return "";
  }

  /**
   * Returns false by default, so the service is not treated as an indexer unless an implementation
   * overrides this.
   */
  default boolean isIndexer() {
    return false;
  }

  /**
   * Completes with null for any list of urls, including an empty list.
   */
  @NotNull
  default CompletableFuture<ClangPreprocessedReport> generatePreprocessedReport(@NotNull List<String> urls) {
    return CompletableFuture.completedFuture(null);
  }

  /**
   * -1 signals that there is no server process. getVersion uses the same value when no version is
   * known for a file.
   */
  default int getServerPid() {
    return -1;
  }

  @NonNls
  @NotNull
  default String getNativeStacktrace() {
    // The literal is excluded from localization, as the NonNls annotation and the trailing marker
    // show.
    return "unavailable"; // NON-NLS
  }

  default int getVersion(@NotNull VirtualFile file) {
    return -1;
  }

  /**
   * Neither the crash case file nor the compilation info is read, and the future completes with
   * null.
   */
  @NotNull
  default CompletableFuture<ClionPublishDiagnosticsParams> checkPreprocessedCase(@NotNull File crashCase, @NotNull FullCompilationInfo ccInfo) {
    return CompletableFuture.completedFuture(null);
  }

  /**
   * Returns false by default.
   */
  default boolean hadCrashes() {
    return false;
  }

  default void debugDumpServerState() {
  }

  /**
   * Returns an empty string for any url. Unlike most string-returning defaults here, it carries no
   * NotNull annotation.
   */
  default String debugDumpUsages(@NotNull String url) {
    return "";
  }

  @NotNull
  default CompletableFuture<ClangMemoryUsageInfo> debugDumpMemoryStat() {
    // The future completes with null, not with an empty ClangMemoryUsageInfo.
    return CompletableFuture.completedFuture(null);
  }

  default void debugCrashServer() {
  }

  /**
   * Returns immediately, because the default implementation schedules no tasks to wait for.
   */
  default void waitUntilTasksFinished() {
  }
}
