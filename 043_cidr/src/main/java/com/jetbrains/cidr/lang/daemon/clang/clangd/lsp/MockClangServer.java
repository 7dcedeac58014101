package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.jetbrains.cidr.lang.daemon.clang.clangd.completion.CLionCompletionItem;
import com.jetbrains.cidr.lang.daemon.clang.clangd.completion.CLionCompletionList;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCancelParseParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionDidChangeTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionDidCloseTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionDidDeleteTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionDidMoveTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionDidOpenTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionFileStats;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionMemoryUsageInfo;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionModeParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionReparseTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServer;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.SymbolInformation;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.eclipse.lsp4j.services.WorkspaceService;
import org.jetbrains.annotations.NotNull;

class MockClangServer implements ClangServer {
  /**
   * Static and shared by all instances; every initialize call wraps this same object.
   */
  @NotNull
  static final ServerCapabilities myServerCapabilities = new ServerCapabilities();


  @Override
  public CompletableFuture<Boolean> clionModeOn(ClionModeParams clionModeParams) {
    // Always reports that the mode was switched on.
    return CompletableFuture.completedFuture(true);
  }

  @Override
  public void clionDidOpen(ClionDidOpenTextDocumentParams params) {

  }

  @Override
  public void clionDidChange(ClionDidChangeTextDocumentParams params) {

  }

  @Override
  public void clionReparse(ClionReparseTextDocumentParams params) {

  }

  @Override
  public void clionDidClose(ClionDidCloseTextDocumentParams params) {

  }

  @Override
  public void clionDidDelete(ClionDidDeleteTextDocumentParams params) {

  }

  @Override
  public void clionDidMove(ClionDidMoveTextDocumentParams params) {

  }

  @Override
  public void clionCancelParse(ClionCancelParseParams params) {

  }

  @Override
  public CompletableFuture<List<? extends SymbolInformation>> clionDefinition(TextDocumentPositionParams params) {
    // No definitions are ever found.
    return CompletableFuture.completedFuture(Collections.emptyList());
  }

  @Override
  public CompletableFuture<String> clionDumpAST(TextDocumentPositionParams params) {
    // Dump requests complete with an empty string instead of real output.
    return CompletableFuture.completedFuture("");
  }

  @Override
  public CompletableFuture<String> clionDumpTokens(TextDocumentPositionParams params) {
    return CompletableFuture.completedFuture("");
  }

  @Override
  public CompletableFuture<Either<List<CLionCompletionItem>, CLionCompletionList>> clionCompletion(CompletionParams position) {
    // The left branch with an empty list means completion yields no items, and no completion-list
    // object is returned.
    return CompletableFuture.completedFuture(Either.forLeft(Collections.emptyList()));
  }

  @Override
  public void clionDebugDumpCompilationDatabase() {

  }

  @Override
  public void clionDebugDumpUnsavedFiles() {

  }

  @Override
  public CompletableFuture<ClionMemoryUsageInfo> clionDebugDumpMemoryStat() {
    // A new, default-constructed info object is returned for each call.
    return CompletableFuture.completedFuture(new ClionMemoryUsageInfo());
  }

  @Override
  public CompletableFuture<String> clionClangFormatConfiguration(TextDocumentPositionParams document) {
    return CompletableFuture.completedFuture("");
  }

  @Override
  public CompletableFuture<ClionFileStats> clionRequestTimingsStat(TextDocumentIdentifier document) {
    // The future completes with null, so consumers get no timing stats.
    return CompletableFuture.completedFuture(null);
  }

  @Override
  public CompletableFuture<InitializeResult> initialize(InitializeParams args) {
    return CompletableFuture.completedFuture(new InitializeResult(myServerCapabilities));
  }

  @Override
  public CompletableFuture<Object> shutdown() {
    // Returns null, not a future, unlike the other request methods.
    return null;
  }

  @Override
  public void exit() {

  }

  @Override
  public TextDocumentService getTextDocumentService() {
    // No standard LSP services are provided; callers get null for both.
    return null;
  }

  @Override
  public WorkspaceService getWorkspaceService() {
    return null;
  }
}
