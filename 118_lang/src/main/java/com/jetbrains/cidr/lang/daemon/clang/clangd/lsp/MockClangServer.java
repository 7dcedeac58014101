/*
 * Stands in for a clangd language server by answering every ClangServer call locally, with no
 * process, connection or parsing behind it. Notifications are empty methods, and most requests
 * come back as futures that are already completed, holding an empty list, an empty string, null,
 * true, false or a fresh default object. No state is kept between calls except one shared
 * capabilities object, so calls may come in any order and any number of times without changing
 * later answers.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.daemon.clang.clangd.completion.CLionCompletionItem;
import com.jetbrains.cidr.lang.daemon.clang.clangd.completion.CLionCompletionList;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionCheckPreprocessedCaseParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionClangPreprocessResult;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionDocumentRangeFormattingParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionSymbolInformation;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionWorkspaceSymbolParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClangdInlayHint;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCancelParseParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCompileCommandParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionDidChangeTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionDidCloseTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionDidDeleteTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionDidMoveTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionDidOpenTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionFileStats;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionIndexerCommandParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionIndexerParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionLineMarker;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionLineMarkersParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionMemoryUsageInfo;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionModeParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishDiagnosticsParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionReloadIndexParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionReparseTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionSetCDBParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionTestLineMarkersParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionTestRunLineMarker;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.InlayHintsParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangCommandLine;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangCommandLineArgument;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServer;
import com.jetbrains.cidr.lang.daemon.clang.usages.ClangFoundUsage;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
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
   * Shared by every instance and built once with the default constructor, so no capability fields
   * are set; initialize hands this same object back each time, so anything that changes it is seen
   * by all later initialize results.
   */
  @NotNull static final ServerCapabilities myServerCapabilities = new ServerCapabilities();

  /**
   * Always reports success at once, so a caller waiting on this future continues as if the mode
   * had been switched on.
   */
  @Override
  public CompletableFuture<Boolean> clionModeOn(ClionModeParams params) {
    return CompletableFuture.completedFuture(true);
  }

  /**
   * Same immediate true as clionModeOn, whatever the params hold.
   */
  @Override
  public CompletableFuture<Boolean> clionIndexerMode(ClionIndexerParams params) {
    return CompletableFuture.completedFuture(true);
  }

  /**
   * This and the following void notifications accept their params and drop them, so nothing sent
   * here affects any later answer.
   */
  @Override
  public void clionSetCDB(ClionSetCDBParams params) {}

  @Override
  public void clionReloadIndex(ClionReloadIndexParams params) {}

  @Override
  public void clionReloadGraph(TextDocumentIdentifier path) {}

  @Override
  public void clionIndexPartFinished(TextDocumentIdentifier path) {}

  @Override
  public void clionDidOpen(ClionDidOpenTextDocumentParams params) {}

  @Override
  public void clionDidChange(ClionDidChangeTextDocumentParams params) {}

  @Override
  public void clionReparse(ClionReparseTextDocumentParams params) {}

  @Override
  public void clionDidClose(ClionDidCloseTextDocumentParams params) {}

  @Override
  public void clionDidDelete(ClionDidDeleteTextDocumentParams params) {}

  @Override
  public void clionDidMove(ClionDidMoveTextDocumentParams params) {}

  @Override
  public void clionCancelParse(ClionCancelParseParams params) {}

  @Override
  public void clionDidSave(DidSaveTextDocumentParams params) {}

  /**
   * Navigation requests such as this one, find usages and type declaration give a completed empty
   * list, never null, so callers can iterate the result without a null check.
   */
  @Override
  public CompletableFuture<List<? extends SymbolInformation>> clionDefinition(TextDocumentPositionParams position) {
    return CompletableFuture.completedFuture(Collections.emptyList());
  }

  @NotNull
  @Override
  public CompletableFuture<List<ClangFoundUsage>> clionFindUsages(TextDocumentPositionParams position) {
    return CompletableFuture.completedFuture(Collections.emptyList());
  }

  @Override
  public CompletableFuture<List<? extends SymbolInformation>> clionTypeDeclaration(TextDocumentPositionParams position) {
    return CompletableFuture.completedFuture(Collections.emptyList());
  }

  /**
   * Dumps come back as an empty string rather than null, so string handling on the result needs no
   * null guard.
   */
  @Override
  public CompletableFuture<String> clionDumpAST(TextDocumentPositionParams position) {
    return CompletableFuture.completedFuture("");
  }

  @Override
  public CompletableFuture<String> clionDumpTokens(TextDocumentPositionParams position) {
    return CompletableFuture.completedFuture("");
  }

  /**
   * The left side of the Either is chosen, so a caller that checks isLeft gets an empty item list
   * and never sees a completion list object.
   */
  @Override
  public CompletableFuture<Either<List<CLionCompletionItem>, CLionCompletionList>> clionCompletion(CompletionParams position) {
    return CompletableFuture.completedFuture(Either.forLeft(Collections.emptyList()));
  }

  /**
   * No edits are returned, so applying the result leaves the document unchanged.
   */
  @Override
  public CompletableFuture<List<? extends TextEdit>> clionRangeFormatting(CLionDocumentRangeFormattingParams params) {
    return CompletableFuture.completedFuture(Collections.emptyList());
  }

  @Override
  public void clionDumpServerState() {}

  /**
   * The future completes with null rather than an empty params object, so code reading the result
   * must handle a null value.
   */
  @Override
  public CompletableFuture<ClionPublishDiagnosticsParams> clionCheckPreprocessedCase(CLionCheckPreprocessedCaseParams params) {
    return CompletableFuture.completedFuture(null);
  }

  /**
   * A new, default-constructed info object is made on each call instead of null, so repeated calls
   * never share one instance.
   */
  @Override
  public CompletableFuture<ClionMemoryUsageInfo> clionDebugDumpMemoryStat() {
    return CompletableFuture.completedFuture(new ClionMemoryUsageInfo());
  }

  @Override
  public CompletableFuture<String> clionClangFormatConfiguration(TextDocumentPositionParams document) {
    return CompletableFuture.completedFuture("");
  }

  /**
   * Uses the IntelliJ container utility for its empty list, which plays the same role as
   * Collections.emptyList in the other methods.
   */
  @Override
  public CompletableFuture<List<ClangCommandLineArgument>> clionParseCommandLine(ClangCommandLine commandLine) {
    return CompletableFuture.completedFuture(ContainerUtil.emptyList());
  }

  /**
   * Like clionCheckPreprocessedCase, this completes with a null result rather than an empty one.
   */
  @Override
  public CompletableFuture<CLionClangPreprocessResult> clionPreprocessFile(ClionCompileCommandParams commandLine) {
    return CompletableFuture.completedFuture(null);
  }

  /**
   * Timing stats also complete with null, so there is no stats object to read.
   */
  @Override
  public CompletableFuture<ClionFileStats> clionRequestTimingsStat(TextDocumentIdentifier document) {
    return CompletableFuture.completedFuture(null);
  }

  /**
   * Each call wraps the shared static capabilities in a new InitializeResult, so a caller sees the
   * same default capabilities however often it initializes.
   */
  @Override
  public CompletableFuture<InitializeResult> initialize(InitializeParams params) {
    return CompletableFuture.completedFuture(new InitializeResult(myServerCapabilities));
  }

  /**
   * Unlike the request methods above, this gives back null itself instead of a completed future.
   */
  @Override
  public CompletableFuture<Object> shutdown() {
    return null;
  }

  @Override
  public void exit() {}

  /**
   * Both service getters give null instead of a service object.
   */
  @Override
  public TextDocumentService getTextDocumentService() {
    return null;
  }

  @Override
  public WorkspaceService getWorkspaceService() {
    return null;
  }

  /**
   * Workspace symbol search always yields an empty list, whatever the query in params.
   */
  @Override
  public CompletableFuture<List<CLionSymbolInformation>> clionWorkspaceSymbol(CLionWorkspaceSymbolParams params) {
    return CompletableFuture.completedFuture(Collections.emptyList());
  }

  /**
   * Fast and slow line-marker requests give the same empty result, so neither pass adds any
   * markers.
   */
  @Override
  public CompletableFuture<List<ClionLineMarker>> clionFastLineMarkers(ClionLineMarkersParams params) {
    return CompletableFuture.completedFuture(Collections.emptyList());
  }

  @Override
  public CompletableFuture<List<ClionLineMarker>> clionSlowLineMarkers(ClionLineMarkersParams params) {
    return CompletableFuture.completedFuture(Collections.emptyList());
  }

  /**
   * Test run markers are empty too, matching the NotNull promise with a non-null future and list.
   */
  @NotNull
  @Override
  public CompletableFuture<List<ClionTestRunLineMarker>> clionTestLineMarkers(ClionTestLineMarkersParams params) {
    return CompletableFuture.completedFuture(Collections.emptyList());
  }

  /**
   * Inlay hints complete with an empty list, so no hints are shown.
   */
  @Override
  public CompletableFuture<List<ClangdInlayHint>> clangdInlayHints(InlayHintsParams params) { return CompletableFuture.completedFuture(Collections.emptyList()); }

  /**
   * Unlike the mode switches, which report true, an indexer command always reports false.
   */
  @Override
  public CompletableFuture<Boolean> clionIndexerCommand(@NotNull ClionIndexerCommandParams params) {
    return CompletableFuture.completedFuture(false);
  }

  /**
   * A new anonymous endpoint is built on each call; its request completes with null for any method
   * name, and notify ignores its arguments.
   */
  @NotNull
  @Override
  public Endpoint getRemoteEndpoint() {
    return new Endpoint() {
      @Override
      public CompletableFuture<?> request(String method, Object params) {
        return CompletableFuture.completedFuture(null);
      }

      @Override
      public void notify(String method, Object params) {
      }
    };
  }

  /**
   * Listener registration keeps no reference to the consumer, so it is never called, and detaching
   * has nothing to remove.
   */
  @Override
  public void attachRequestsListener(@NotNull Consumer<String> idConsumer) {
  }

  @Override
  public void detachRequestsListener(@NotNull Consumer<String> idConsumer) {
  }
}
