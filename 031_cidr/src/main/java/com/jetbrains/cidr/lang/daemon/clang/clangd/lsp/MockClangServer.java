/*
 * An in-memory ClangServer that does no parsing, indexing or I/O. Each request returns at once
 * with a fixed value: true, false, an empty list, an empty string, a fresh default object or null.
 * Each notification is ignored. The one piece of mutable state is a reparse counter: clionReparse
 * increments it and getNumOfReparses reads it, so a caller can drive editor code against this
 * server and then check how many reparse notifications were sent. No method depends on another
 * having been called first, so calls may come in any order.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.daemon.clang.clangd.completion.CLionCompletionItem;
import com.jetbrains.cidr.lang.daemon.clang.clangd.completion.CLionCompletionList;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionCheckPreprocessedCaseParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionClangPreprocessParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionClangPreprocessResult;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionDocumentRangeFormattingParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionFindUsagesParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionModuleMappingParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionSymbolInformation;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionWorkspaceSymbolParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClangdInlayHint;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionBuildDfaInputParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCancelParseParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionDidChangeTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionDidCloseTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionDidDeleteTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionDidMoveTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionDidOpenTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionFileStats;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionFolderChangeParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionIndexerCommandParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionIndexerParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionIndexerStartParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionLineMarker;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionLineMarkersParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionMemoryUsageInfo;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionModeParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishDiagnosticsParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionReferencesParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionReloadIndexParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionReparseTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionSetCDBParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionTestLineMarkersParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionTestRunLineMarker;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.InlayHintsParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangCommandLine;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangCommandLineArgument;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServer;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClionHoverInfo;
import com.jetbrains.cidr.lang.daemon.clang.clangd.navigationLight.ClangLightSymbolInfoResponse;
import com.jetbrains.cidr.lang.daemon.clang.usages.ClangFoundUsage;
import com.jetbrains.cidr.lang.highlighting.ClangBracketMatchResult;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.SymbolInformation;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.jsonrpc.Endpoint;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.eclipse.lsp4j.services.WorkspaceService;
import org.jetbrains.annotations.NotNull;

class MockClangServer implements ClangServer {
  /**
   * An AtomicInteger keeps increments and reads consistent if clionReparse is called from several
   * threads at once; a plain int with ++ could lose concurrent updates.
   */
  private final AtomicInteger numOfReparses = new AtomicInteger(0);

  /**
   * Returns the running total, which starts at 0 and is never reset; for example, three
   * clionReparse calls on one instance make this return 3.
   */
  public int getNumOfReparses() {
    return numOfReparses.get();
  }

  /**
   * Static, so every instance shares one default-constructed capabilities object, and initialize
   * hands out this same object each time; a change made through any InitializeResult is seen by
   * all instances.
   */
  @NotNull
  final static ServerCapabilities myServerCapabilities = new ServerCapabilities();

  /**
   * Reports success without reading p. The two setup requests below, clionSetIndexerOpts and
   * clionIndexerStart, behave the same way.
   */
  @Override
  public CompletableFuture<Boolean> clionModeOn(final ClionModeParams p) {
    return CompletableFuture.completedFuture(true);
  }

  @Override
  public CompletableFuture<Boolean> clionSetIndexerOpts(final ClionIndexerParams p) {
    return CompletableFuture.completedFuture(true);
  }

  @Override
  public CompletableFuture<Boolean> clionIndexerStart(final ClionIndexerStartParams p) {
    return CompletableFuture.completedFuture(true);
  }

  /**
   * From here on, the void notifications discard their parameters and change no state;
   * clionReparse is the only exception.
   */
  @Override
  public void clionSetCDB(final ClionSetCDBParams p) {
  }

  @Override
  public void clionReloadIndex(final ClionReloadIndexParams path) {
  }

  @Override
  public void clionReloadGraph(final TextDocumentIdentifier path) {
  }

  @Override
  public void clionIndexPartFinished(final TextDocumentIdentifier path) {
  }

  @Override
  public void clionDidOpen(final ClionDidOpenTextDocumentParams params) {
  }

  @Override
  public void clionDidChange(final ClionDidChangeTextDocumentParams params) {
  }

  /**
   * The one notification with a visible effect: each call adds exactly one to the counter,
   * whatever the params hold.
   */
  @Override
  public void clionReparse(final ClionReparseTextDocumentParams params) {
    numOfReparses.incrementAndGet();
  }

  @Override
  public void clionDidClose(final ClionDidCloseTextDocumentParams params) {
  }

  @Override
  public void clionDidDelete(final ClionDidDeleteTextDocumentParams params) {
  }

  @Override
  public void clionDidMove(ClionDidMoveTextDocumentParams params) {
  }

  @Override
  public void clionCancelParse(final ClionCancelParseParams params) {
  }

  @Override
  public void clionFolderChanged(final ClionFolderChangeParams params) {
  }

  @Override
  public void clionDidSave(DidSaveTextDocumentParams params) {
  }

  @Override
  public void clionModuleMappingsChanged(@NotNull CLionModuleMappingParams params) {
  }

  /**
   * completedFuture returns a future that is already done. A caller's join or get returns at once,
   * and dependent stages such as thenApply run on the calling thread rather than later.
   */
  @Override
  public CompletableFuture<List<? extends SymbolInformation>> clionDefinition(final TextDocumentPositionParams params) {
    return CompletableFuture.completedFuture(Collections.emptyList());
  }

  @Override
  @NotNull
  public CompletableFuture<List<ClangFoundUsage>> clionFindUsages(final CLionFindUsagesParams params) {
    return CompletableFuture.completedFuture(Collections.emptyList());
  }

  @Override
  public CompletableFuture<List<ClangFoundUsage>> clionReferences(final ClionReferencesParams params) {
    return CompletableFuture.completedFuture(Collections.emptyList());
  }

  @Override
  @NotNull
  public CompletableFuture<List<String>> clionGetLocalVariables(final TextDocumentPositionParams textDocumentPositionParams) {
    return CompletableFuture.completedFuture(Collections.emptyList());
  }

  @Override
  @NotNull
  public CompletableFuture<ClangBracketMatchResult> clionMatchAngleBracket(final TextDocumentPositionParams params) {
    // Unlike the list-returning lookups, this one wraps null inside a result object, so callers
    // get a non-null ClangBracketMatchResult.
    return CompletableFuture.completedFuture(new ClangBracketMatchResult(null));
  }

  @Override
  @NotNull
  public CompletableFuture<List<Range>> clionMatchPP(final TextDocumentPositionParams params) {
    return CompletableFuture.completedFuture(Collections.emptyList());
  }

  @Override
  public CompletableFuture<List<? extends SymbolInformation>> clionTypeDeclaration(TextDocumentPositionParams params) {
    return CompletableFuture.completedFuture(Collections.emptyList());
  }

  @Override
  public CompletableFuture<ClionHoverInfo> clionHoverInfo(TextDocumentPositionParams params) {
    // The future completes normally with a null value rather than failing, so callers see null and
    // no exception.
    return CompletableFuture.completedFuture(null);
  }

  @Override
  public CompletableFuture<String> clionDumpAST(final TextDocumentPositionParams params) {
    // The AST and token dumps both yield an empty string, whatever position is given.
    return CompletableFuture.completedFuture("");
  }

  @Override
  public CompletableFuture<String> clionDumpTokens(TextDocumentPositionParams params) {
    return CompletableFuture.completedFuture("");
  }

  @Override
  public CompletableFuture<Either<List<CLionCompletionItem>, CLionCompletionList>> clionCompletion(CompletionParams params) {
    // Always takes the left branch of the Either with an empty item list; no CLionCompletionList
    // is ever produced.
    return CompletableFuture.completedFuture(Either.forLeft(Collections.emptyList()));
  }

  @Override
  public CompletableFuture<List<? extends TextEdit>> clionRangeFormatting(CLionDocumentRangeFormattingParams params) {
    return CompletableFuture.completedFuture(Collections.emptyList());
  }

  @Override
  public CompletableFuture<List<ClangLightSymbolInfoResponse>> clionLightIndex(final @NotNull TextDocumentIdentifier params) {
    // Returns an empty symbol list for any document, so light navigation gets no entries.
    return CompletableFuture.completedFuture(Collections.emptyList());
  }

  @Override
  public void clionDumpServerState() {
  }

  @Override
  public CompletableFuture<String> clionRequestServerState() {
    // The state dump request returns an empty string, and clionDumpServerState above does nothing.
    return CompletableFuture.completedFuture("");
  }

  @Override
  public CompletableFuture<ClionPublishDiagnosticsParams> clionCheckPreprocessedCase(final CLionCheckPreprocessedCaseParams params) {
    // Completes with null, so no diagnostics object is produced for the preprocessed-case check.
    return CompletableFuture.completedFuture(null);
  }

  @Override
  public CompletableFuture<ClionMemoryUsageInfo> clionDebugDumpMemoryStat() {
    // A new default-constructed ClionMemoryUsageInfo is made on each call, so results from
    // separate calls are distinct objects.
    return CompletableFuture.completedFuture(new ClionMemoryUsageInfo());
  }

  @Override
  public CompletableFuture<String> clionClangFormatConfiguration(TextDocumentPositionParams document) {
    return CompletableFuture.completedFuture("");
  }

  @Override
  public CompletableFuture<List<ClangCommandLineArgument>> clionParseCommandLine(ClangCommandLine commandLine) {
    // Uses the IntelliJ ContainerUtil empty list instead of Collections; either way the caller
    // gets no parsed arguments.
    return CompletableFuture.completedFuture(ContainerUtil.emptyList());
  }

  @Override
  public CompletableFuture<CLionClangPreprocessResult> clionPreprocessFile(CLionClangPreprocessParams commandLine) {
    // Preprocessing and timing stats below both complete with null rather than with an empty
    // result object.
    return CompletableFuture.completedFuture(null);
  }

  @Override
  public CompletableFuture<ClionFileStats> clionRequestTimingsStat(TextDocumentIdentifier document) {
    return CompletableFuture.completedFuture(null);
  }

  @Override
  public CompletableFuture<InitializeResult> initialize(final InitializeParams initializeParams) {
    // Wraps the shared static capabilities, so every initialize call reports the same object.
    return CompletableFuture.completedFuture(new InitializeResult(myServerCapabilities));
  }

  @Override
  public CompletableFuture<Object> shutdown() {
    // Returns null itself, not a future completed with null.
    return null;
  }

  @Override
  public void exit() {
  }

  @Override
  public TextDocumentService getTextDocumentService() {
    // Neither the text document service nor the workspace service getter below returns an object;
    // both yield null.
    return null;
  }

  @Override
  public WorkspaceService getWorkspaceService() {
    return null;
  }

  @Override
  public CompletableFuture<List<CLionSymbolInformation>> clionWorkspaceSymbol(CLionWorkspaceSymbolParams params) {
    // Workspace symbol search and both line-marker passes, fast and slow, each return empty lists.
    return CompletableFuture.completedFuture(Collections.emptyList());
  }

  @Override
  public CompletableFuture<List<ClionLineMarker>> clionFastLineMarkers(ClionLineMarkersParams params) {
    return CompletableFuture.completedFuture(Collections.emptyList());
  }

  @Override
  public CompletableFuture<List<ClionLineMarker>> clionSlowLineMarkers(ClionLineMarkersParams params) {
    return CompletableFuture.completedFuture(Collections.emptyList());
  }

  @NotNull
  @Override
  public CompletableFuture<List<ClionTestRunLineMarker>> clionTestLineMarkers(ClionTestLineMarkersParams params) {
    // No test-run markers are reported for any file.
    return CompletableFuture.completedFuture(Collections.emptyList());
  }

  @Override
  public CompletableFuture<List<ClangdInlayHint>> clangdInlayHints(final InlayHintsParams params) {
    // Inlay hints are always empty, so nothing is drawn inline.
    return CompletableFuture.completedFuture(Collections.emptyList());
  }

  @Override
  public CompletableFuture<Boolean> clionIndexerCommand(@NotNull ClionIndexerCommandParams params) {
    // Unlike the setup requests above, which report true, an indexer command always reports false.
    return CompletableFuture.completedFuture(false);
  }

  /**
   * The DFA input build notification is accepted and ignored.
   */
  @Override
  public void clionBuildDfaInput(@NotNull ClionBuildDfaInputParams params) {

  }

  @Override
  public @NotNull Endpoint getRemoteEndpoint() {
    // A new anonymous Endpoint is built on every call, so two calls return different objects. Any
    // request, whatever the method name, completes with null, and any notify is dropped.
    return new Endpoint() {
      @Override
      public CompletableFuture<?> request(String method, Object parameter) {
        return CompletableFuture.completedFuture(null);
      }

      @Override
      public void notify(String method, Object parameter) {
      }
    };
  }

  /**
   * The consumer is not stored, so attaching has no effect and no request ids are ever passed to
   * it. Detaching below is likewise a no-op, so attach and detach calls need not be paired.
   */
  @Override
  public void attachRequestsListener(@NotNull Consumer<String> idConsumer) {
  }

  @Override
  public void detachRequestsListener(@NotNull Consumer<String> idConsumer) {
  }
}
