/*
 * Forwards every ClangServer message to the wrapped server unchanged: the same parameter objects
 * go in, and the delegate's own futures come back. A subclass can intercept only the messages it
 * cares about by overriding them, and calls super to keep them flowing. The adapter adds no
 * ordering, locking, retry or error handling. Exceptions and exceptional futures therefore reach
 * the caller exactly as the delegate produced them. Its only state is the delegate, so several
 * adapters can be stacked around one server.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.*;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.SymbolInformation;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.eclipse.lsp4j.services.WorkspaceService;
import org.jetbrains.annotations.NotNull;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Passes every message to another server; subclasses override the ones they watch.
 */
public class ClangServerAdapter implements ClangServer {
  /**
   * The target of every call; it may itself be another adapter.
   */
  @NotNull private final ClangServer myServer;

  /**
   * The adapter neither starts, initializes nor shuts down the delegate; it only calls it.
   */
  public ClangServerAdapter(@NotNull ClangServer server) {
    myServer = server;
  }

  @Override
  public void clionDidOpen(ClionDidOpenTextDocumentParams params) {
    // An override that skips super drops the notification, because nothing else passes it on.
    myServer.clionDidOpen(params);
  }

  @Override
  public void clionDidChange(ClionDidChangeTextDocumentParams params) {
    myServer.clionDidChange(params);
  }

  @Override
  public void clionDidClose(ClionDidCloseTextDocumentParams params) {
    myServer.clionDidClose(params);
  }

  @Override
  public void clionDidDelete(ClionDidDeleteTextDocumentParams params) {
    myServer.clionDidDelete(params);
  }

  @Override
  public void clionReparse(ClionReparseTextDocumentParams params) {
    myServer.clionReparse(params);
  }

  @Override
  public void clionCancelParse(ClionCancelParseParams params) {
    myServer.clionCancelParse(params);
  }

  @Override
  public CompletableFuture<Object> clionModeOn(ClionModeParams params) {
    // The future is returned as is, so whatever the caller does with it acts on the delegate's
    // future itself.
    return myServer.clionModeOn(params);
  }

  @Override
  public CompletableFuture<CLionClangPreprocessResult> clionPreprocessFile(ClionCompileCommandParams params) {
    return myServer.clionPreprocessFile(params);
  }

  @Override
  public CompletableFuture<List<? extends SymbolInformation>> clionDefinition(TextDocumentPositionParams position) {
    return myServer.clionDefinition(position);
  }

  @Override
  public CompletableFuture<String> clionDumpAST(TextDocumentPositionParams position) {
    return myServer.clionDumpAST(position);
  }

  @Override
  public CompletableFuture<String> clionDumpTokens(TextDocumentPositionParams position) {
    return myServer.clionDumpTokens(position);
  }

  @Override
  public CompletableFuture<String> clionClangFormatConfiguration(TextDocumentPositionParams document) {
    return myServer.clionClangFormatConfiguration(document);
  }

  @Override
  public void clionDebugDumpCompilationDatabase() {
    myServer.clionDebugDumpCompilationDatabase();
  }

  @Override
  public void clionDebugDumpUnsavedFiles() {
    myServer.clionDebugDumpUnsavedFiles();
  }

  @Override
  public CompletableFuture<ClionMemoryUsageInfo> clionDebugDumpMemoryStat() {
    return myServer.clionDebugDumpMemoryStat();
  }

  @Override
  public CompletableFuture<InitializeResult> initialize(InitializeParams params) {
    // initialize, shutdown and exit are forwarded like the rest, so a wrapped server goes through
    // the same lifecycle as a bare one.
    return myServer.initialize(params);
  }

  @Override
  public CompletableFuture<Object> shutdown() {
    return myServer.shutdown();
  }

  @Override
  public void exit() {
    myServer.exit();
  }

  @Override
  public TextDocumentService getTextDocumentService() {
    // Returns the delegate's service object, not a wrapper. Document messages such as didSave sent
    // through it therefore bypass this adapter. To watch them, an override here has to return a
    // wrapped service, for instance a TextDocumentServiceAdapter subclass.
    return myServer.getTextDocumentService();
  }

  @Override
  public WorkspaceService getWorkspaceService() {
    // The same holds for workspace messages: the delegate's own service is handed out, so
    // workspace calls made through it skip this adapter.
    return myServer.getWorkspaceService();
  }

  @Override
  public void clionModuleMappingsChanged(CLionModuleMappingParams params) {
    myServer.clionModuleMappingsChanged(params);
  }

  @Override
  public CompletableFuture<String> clionRequestServerState() {
    return myServer.clionRequestServerState();
  }

  @Override
  public void clionDumpServerState() {
    myServer.clionDumpServerState();
  }

  @Override
  public CompletableFuture<ClionFileStats> clionRequestTimingsStat(TextDocumentIdentifier document) {
    return myServer.clionRequestTimingsStat(document);
  }

  @Override
  public CompletableFuture<Boolean> clionIndexerCommand(ClionIndexerCommandParams params) {
    return myServer.clionIndexerCommand(params);
  }

  @Override
  public CompletableFuture<Boolean> clionIndexerMode(ClionIndexerParams params) {
    return myServer.clionIndexerMode(params);
  }

  @Override
  public CompletableFuture<List<String>> clionSymbols(ClionIndexQueryParams params) {
    return myServer.clionSymbols(params);
  }

  @Override
  public CompletableFuture<List<String>> clionReferences(ClionIndexQueryParams params) {
    return myServer.clionReferences(params);
  }

  @Override
  public CompletableFuture<List<ClangdInlayHint>> clangdInlayHints(org.eclipse.lsp4j.InlayHintParams params) {
    // The last forwarding method. Any method added to ClangServer needs a forwarding override here
    // too, since the interface declares it abstract and this class will not compile without one.
    return myServer.clangdInlayHints(params);
  }
}
