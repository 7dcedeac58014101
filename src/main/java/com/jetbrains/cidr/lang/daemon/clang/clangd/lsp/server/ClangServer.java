/*
 * Declares the JSON-RPC messages the IDE can send to clangd. The standard lifecycle messages and
 * the text document and workspace services come from lsp4j's LanguageServer, and each added method
 * is either a notification or a request, as its annotation marks it. With no name in the
 * annotation, the message goes out under the Java method name. The inlay hint method is the
 * exception: it carries the explicit name "clangd/inlayHints". Notifications return nothing and
 * get no answer. Requests return a future that completes with clangd's reply, or completes
 * exceptionally when clangd reports an error.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.*;
import org.eclipse.lsp4j.SymbolInformation;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.eclipse.lsp4j.jsonrpc.services.JsonNotification;
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest;
import org.eclipse.lsp4j.services.LanguageServer;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * The clangd server as the IDE's clangd build offers it: the standard language server plus the
 * "clion*" messages of its IDE mode.
 */
public interface ClangServer extends LanguageServer {
  /**
   * A notification: the call returns once the message is sent, and clangd sends nothing back to
   * confirm or reject it.
   */
  @JsonNotification
  void clionDidOpen(ClionDidOpenTextDocumentParams params);

  @JsonNotification
  void clionDidChange(ClionDidChangeTextDocumentParams params);

  @JsonNotification
  void clionDidClose(ClionDidCloseTextDocumentParams params);

  @JsonNotification
  void clionDidDelete(ClionDidDeleteTextDocumentParams params);

  @JsonNotification
  void clionReparse(ClionReparseTextDocumentParams params);

  @JsonNotification
  void clionCancelParse(ClionCancelParseParams params);

  /**
   * A request typed as Object, so whatever clangd replies is handed over undecoded.
   */
  @JsonRequest
  CompletableFuture<Object> clionModeOn(ClionModeParams params);

  /**
   * Answers with symbol information, not the location lists of the standard definition request.
   */
  @JsonRequest
  CompletableFuture<List<? extends SymbolInformation>> clionDefinition(TextDocumentPositionParams position);

  @JsonRequest
  CompletableFuture<String> clionDumpAST(TextDocumentPositionParams position);

  @JsonRequest
  CompletableFuture<String> clionDumpTokens(TextDocumentPositionParams position);

  @JsonRequest
  CompletableFuture<String> clionClangFormatConfiguration(TextDocumentPositionParams document);

  /**
   * The file preprocessed with the compilation command given: its text and the preprocessor's
   * diagnostics.
   */
  @JsonRequest
  CompletableFuture<CLionClangPreprocessResult> clionPreprocessFile(ClionCompileCommandParams params);

  /**
   * The debug dumps take no parameters, and being notifications they return nothing to the caller.
   */
  @JsonNotification
  void clionDebugDumpCompilationDatabase();

  @JsonNotification
  void clionDebugDumpUnsavedFiles();

  /**
   * Unlike the other debug dumps this one is a request, since its result comes back as a typed
   * object.
   */
  @JsonRequest
  CompletableFuture<ClionMemoryUsageInfo> clionDebugDumpMemoryStat();

  @JsonNotification
  void clionModuleMappingsChanged(CLionModuleMappingParams params);

  @JsonRequest
  CompletableFuture<String> clionRequestServerState();

  @JsonNotification
  void clionDumpServerState();

  @JsonRequest
  CompletableFuture<ClionFileStats> clionRequestTimingsStat(TextDocumentIdentifier document);

  @JsonRequest
  CompletableFuture<Boolean> clionIndexerCommand(ClionIndexerCommandParams params);

  @JsonRequest
  CompletableFuture<Boolean> clionIndexerMode(ClionIndexerParams params);

  @JsonRequest
  CompletableFuture<List<String>> clionSymbols(ClionIndexQueryParams params);

  @JsonRequest
  CompletableFuture<List<String>> clionReferences(ClionIndexQueryParams params);

  /**
   * The inlay hints of the range: clangd's own request, which clangd has beside the standard one.
   */
  @JsonRequest("clangd/inlayHints")
  CompletableFuture<List<ClangdInlayHint>> clangdInlayHints(org.eclipse.lsp4j.InlayHintParams params);
}
