/*
 * Defines the contract through which IDE code uses a clangd-backed language server for a project.
 * It covers editor queries such as navigation, hover, usages, completion, line markers, inlay
 * hints and formatting. It also covers document lifecycle notifications, index and
 * compilation-database updates, server start and stop, and debug dumps. Queries come in two
 * styles: consumer callbacks and CompletableFuture results. Document-level calls take a
 * VirtualFile, and several also take an int version, which links a request to the document state
 * that getVersion reports.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ThrowableConsumer;
import com.intellij.util.messages.MessageBus;
import com.jetbrains.cidr.lang.daemon.clang.clangd.completion.CLionCompletionItem;
import com.jetbrains.cidr.lang.daemon.clang.clangd.completion.CLionCompletionList;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangIdeFacade;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.client.CachingSupplier;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionSymbolInformation;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangNamehintConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangTypehintConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCompileCommandParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionFileStats;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionLineMarker;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishDiagnosticsParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionTestRunLineMarker;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangCommandLineArgument;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangLineColReplace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangMemoryUsageInfo;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangOptionsFlags;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangdFatalError;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangdInlayHintData;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClionHoverInfo;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.telemetry.ClangTelemetry;
import com.jetbrains.cidr.lang.daemon.clang.clangd.memory.ClangMemoryUsageWatchDog;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangParseResponse;
import com.jetbrains.cidr.lang.daemon.clang.usages.ClangFoundUsage;
import com.jetbrains.cidr.lang.highlighting.ClangBracketMatchResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.CompletionTriggerKind;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.SignatureHelp;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The generic query methods pass their result to a ClangResultConsumer typed by an exception type
 * E and declare throws E. A checked exception raised inside the consumer therefore reaches the
 * caller with its own type and needs no wrapping. The methods that return CompletableFuture
 * instead let callers chain further work or block on the result.
 */
public interface ClangLanguageService {
  @NotNull
  ClangDaemonContext getContext();

  /**
   * The return type is an IntelliJ Disposable, so callers can register child disposables against
   * it with Disposer and have them released along with it.
   */
  @NotNull
  Disposable getAssociatedDisposable();

  @NotNull
  String getDescriptor();

  @NotNull
  String getWslMsId();

  @NotNull
  MessageBus getMessageBus();

  @NotNull
  ClangIdeFacade getClangIdeFacade();

  @NotNull
  ClangUrlConverter getUrlConverter();

  /**
   * Callers can check this before sending work; the interface itself does not say what the other
   * methods do when it is false.
   */
  boolean isActive();

  /**
   * The result is nullable, so a running service may have no memory watchdog, and callers must
   * check for null before using it.
   */
  @Nullable
  ClangMemoryUsageWatchDog getMemoryUsageWatchDog();

  /**
   * The result is nullable like the watchdog, so telemetry may be absent and callers must check
   * for null.
   */
  @Nullable
  ClangTelemetry getTelemetry();

  /**
   * Searches for symbol references at the offset and returns locations of the symbol-containing declarations in source files.
   */
  <E extends Throwable> void gotoDefinition(@NotNull VirtualFile file,
                                            int offset,
                                            @NotNull ClangResultConsumer<List<ClangSym>, E> consumer) throws E;

  /**
   * For declarations of types (i.e. class fields) - goes to the class or type declaration, rather than the field type declaration
   */
  <E extends Throwable> void gotoTypeDeclaration(@NotNull VirtualFile file,
                                                 int offset,
                                                 @NotNull ClangResultConsumer<List<ClangSym>, E> consumer) throws E;

  /**
   * Queries clangd for additional information about the symbol under cursor.
   */
  <E extends Throwable> void getHoverInfo(@NotNull VirtualFile file,
                                          int offset,
                                          @NotNull ClangResultConsumer<ClionHoverInfo, E> consumer) throws E;

  /**
   * Queries clangd for usages of a symbol at given location.
   */
  <E extends Throwable> void findUsages(@NotNull VirtualFile file,
                                        int offset,
                                        @NotNull ClangResultConsumer<List<ClangFoundUsage>, E> consumer) throws E;

  /**
   * Queries for local variables available for completion in code completion mode
   */
  <E extends Throwable> void getLocalVariables(@NotNull VirtualFile file,
                                               int offset,
                                               @NotNull ClangResultConsumer<List<@NonNls String>, E> consumer) throws E;

  /**
   * Tries to split `x>>y`, `x >> y` and `x > > y` into `x > > y`
   */
  <E extends Throwable> void matchAngleBracket(@NotNull VirtualFile file,
                                               int offset,
                                               @NotNull ClangResultConsumer<ClangBracketMatchResult, E> consumer) throws E;

  /**
   * Match preprocessor directives, eg. ifdef, else, endif
   */
  <E extends Throwable> void matchPP(@NotNull VirtualFile file,
                                     int offset,
                                     @NotNull ClangResultConsumer<List<Range>, E> consumer) throws E;

  <E extends Throwable> void complete(@NotNull VirtualFile file,
                                      int offset,
                                      int version,
                                      @NotNull String completedText,
                                      @NotNull CompletionTriggerKind triggerKind,
                                      @NotNull int flags,
                                      Pair<Integer, ArrayList<String>> completionState,
                                      @NotNull ClangResultConsumer<Either<List<CLionCompletionItem>, CLionCompletionList>, E> consumer) throws E;

  <E extends Throwable> void getFastLineMarkers(@NotNull VirtualFile file,
                                                int version,
                                                int timeout,
                                                @NotNull ClangResultConsumer<List<ClionLineMarker>, E> consumer) throws E;

  <E extends Throwable> void getSlowLineMarkers(@NotNull VirtualFile file,
                                                int version,
                                                int timeout,
                                                @NotNull ClangResultConsumer<List<ClionLineMarker>, E> consumer) throws E;

  <E extends Throwable> void getTestLineMarkers(@NotNull VirtualFile file,
                                                @NotNull List<String> launchConfigurationKinds,
                                                @NotNull ClangResultConsumer<List<ClionTestRunLineMarker>, E> consumer) throws E;

  <E extends Throwable> void getInlayHints(@NotNull VirtualFile file,
                                           @Nullable ClionClangNamehintConfigParams clionClangNamehintConfig,
                                           @Nullable ClionClangTypehintConfigParams clionClangTypehintConfig,
                                           @NotNull ClangResultConsumer<CachingSupplier<ClangdInlayHintData>, E> consumer) throws E;

  <E extends Throwable> void getSignatureHelp(@NotNull VirtualFile file,
                                              int offset,
                                              @NotNull ClangResultConsumer<SignatureHelp, E> consumer) throws E;

  <E extends Throwable> void dumpAST(@NotNull VirtualFile file,
                                     int offset,
                                     @NotNull ClangResultConsumer<@Nullable @Nls String, E> consumer) throws E;

  <E extends Throwable> void dumpTokens(@NotNull VirtualFile file,
                                        int offset,
                                        @NotNull ClangResultConsumer<@Nullable @Nls String, E> consumer) throws E;

  /**
   * The result is a future of ClangLineColReplace edits for the caller to apply, not a change made
   * to the document. clangFormatStyle may be null, and version pairs the request with a document
   * version.
   */
  @NotNull
  CompletableFuture<List<ClangLineColReplace>> formatRange(@NotNull VirtualFile file,
                                                           @NotNull TextRange textRange,
                                                           @Nullable String clangFormatStyle,
                                                           int version);

  /**
   * This takes no range or offset, only the file, the version and an optional style. It yields the
   * same future of line and column edits as formatRange.
   */
  @NotNull
  CompletableFuture<List<ClangLineColReplace>> indentLine(@NotNull VirtualFile file,
                                                          int version,
                                                          @Nullable String clangFormatStyle);

  @NotNull
  CompletableFuture<@Nullable String> requestClangFormatConfiguration(@NotNull VirtualFile file);

  @NotNull
  CompletableFuture<ClionFileStats> requestTimingStats(@NotNull VirtualFile file);

  @NotNull
  CompletableFuture<@NlsSafe String> preprocess(@NotNull VirtualFile file);

  <T, E extends Throwable> T computeWithParsed(@NotNull VirtualFile targetFile,
                                               @NotNull ThrowableFunction<ClangParseResponse, T, E> action) throws E;

  <E extends Throwable> void runWithParsed(@NotNull VirtualFile targetFile,
                                           @NotNull ThrowableConsumer<ClangParseResponse, E> action) throws E;

  <T, E extends Throwable> T computeWithOpenedAndParsed(@NotNull VirtualFile targetFile,
                                                        @NotNull ThrowableFunction<ClangParseResponse, T, E> action) throws E;

  <E extends Throwable> void runWithOpenedAndParsed(@NotNull VirtualFile targetFile,
                                                    @NotNull ThrowableConsumer<ClangParseResponse, E> action) throws E;

  /**
   * This returns the parse response directly and may return null. The computeWithParsed and
   * runWithParsed pairs above instead hand the response to an action and pass on the action's
   * exception type E. The compute variants return the action's value, while the run variants
   * return nothing.
   */
  @Nullable
  ClangParseResponse getParsed(@NotNull VirtualFile targetFile);

  /**
   * This is a project-wide symbol search driven by a text query and a case-sensitivity flag, not
   * by a file and offset.
   */
  @NotNull
  CompletableFuture<List<CLionSymbolInformation>> getSymbols(@NotNull String query, boolean caseSensitive);

  /**
   * Unlike findUsages, which works from a file and offset, this takes a string query plus a
   * baseSymbols flag and returns a future.
   */
  @NotNull
  CompletableFuture<List<ClangFoundUsage>> getReferences(@NotNull String query, boolean baseSymbols);

  /**
   * The open notification returns a boolean, while the matching close below returns nothing. Both
   * take an OpenRequestId, so each open and close carries a request identity.
   */
  boolean notifyDocumentOpened(@NotNull VirtualFile file, @NotNull OpenRequestId requestId);

  void notifyDocumentClosed(@NotNull VirtualFile file, @NotNull OpenRequestId requestId);

  /**
   * This overload takes an IntelliJ DocumentEvent, which carries the change offset and the old and
   * new fragments. The String overload below sends the whole text instead.
   */
  void notifyDocumentChanged(@NotNull VirtualFile file, @NotNull DocumentEvent event);

  /**
   * Sends full text of the document to the server.
   */
  void notifyDocumentChanged(@NotNull String absoluteFilePath, @NotNull String documentText);

  /**
   * This takes only the file and carries no text or event, unlike the change notifications.
   */
  void notifyReparseRequired(@NotNull VirtualFile file);

  void notifyDocumentSaved(@NotNull VirtualFile file);

  /**
   * The move is described by an old key string and a new key string next to the file, not by two
   * VirtualFile objects.
   */
  void notifyDocumentMoved(@NotNull VirtualFile file, @NotNull String oldKey, @NotNull String newKey);

  /**
   * The compilation database is passed as a collection of VirtualFile module representatives.
   */
  void notifySetCDB(@NotNull Collection<VirtualFile> moduleReps);

  /**
   * The index-loading notifications name index parts by string. notifyIndexPartFinished takes the
   * same partName form as this method.
   */
  void notifyLoadIndex(@NotNull List<String> includedInIndexParts, @NotNull String partName);

  void notifyLoadGraph(@NotNull String path);

  void notifyIndexPartFinished(@NotNull String partName);

  /**
   * This passes three parallel inputs: head strings, compile command parameters and base strings.
   */
  void notifyModuleMappingChanged(@NotNull List<String> heads,
                                  @NotNull List<ClionCompileCommandParams> compileCommandParams,
                                  @NotNull List<String> bases);

  /**
   * Both flag sets may be null. The parsed arguments arrive as a future of a list of
   * ClangCommandLineArgument subtypes.
   */
  @NotNull
  CompletableFuture<@NotNull List<? extends ClangCommandLineArgument>> parseCommandLine(@NotNull List<String> commandLine,
                                                                                        @Nullable EnumSet<ClangOptionsFlags> includedFlags,
                                                                                        @Nullable EnumSet<ClangOptionsFlags> excludedFlags);

  /**
   * Startup is asynchronous and completes with a Boolean. Shutdown below is synchronous and
   * returns ClangStopData.
   */
  @NotNull
  CompletableFuture<Boolean> startUpServer();

  /**
   * This has the same ClangStopData result type as stop; the signatures alone do not show how the
   * two differ.
   */
  @NotNull
  ClangStopData shutDownServer();

  boolean isFileBanned(@NotNull String key);

  @NotNull
  ClangStopData stop();

  @NotNull
  String getClangdModulesPath();

  @NotNull
  String getCpp20ModulesPath();

  /**
   * This reports whether the instance acts as an indexer. The provider hands out indexer instances
   * through separate getOrStartIndexer, getIfStartedIndexer and stopIndexer methods.
   */
  boolean isIndexer();

  /**
   * The collectCleanupData flag is passed through with the raw argument list, and the report
   * arrives asynchronously.
   */
  @NotNull
  CompletableFuture<ClangPreprocessedReport> generatePreprocessedReport(@NotNull List<String> args, boolean collectCleanupData);

  int getServerPid();

  @NonNls
  @NotNull
  String getNativeStacktrace();

  /**
   * This supplies the per-file int version that the completion, line marker and formatting
   * requests take as a parameter.
   */
  int getVersion(@NotNull VirtualFile file);

  /**
   * Unlike the other per-file calls, this takes a java.io.File for an already preprocessed source
   * and a FullCompilationInfo. Its diagnostics come back as a future.
   */
  @NotNull
  CompletableFuture<ClionPublishDiagnosticsParams> checkPreprocessedCase(@NotNull File preprocessedFile,
                                                                         @NotNull FullCompilationInfo fullCompilationInfo);

  boolean hadCrashes();

  /**
   * The result is nullable, so callers must check for null. It gives detail next to the plain
   * boolean from hadCrashes.
   */
  @Nullable
  ClangdFatalError getFatalError();

  void debugDumpServerState();

  /**
   * This is the only debug dump here that takes an argument, a scope id string, and returns its
   * text directly.
   */
  String debugDumpUsages(@NotNull String scopeId);

  /**
   * This is the asynchronous memory dump; it completes with a ClangMemoryUsageInfo instead of
   * returning text.
   */
  @NotNull
  CompletableFuture<ClangMemoryUsageInfo> debugDumpMemoryStat();

  void debugCrashServer();

  void waitUntilTasksFinished();
}
