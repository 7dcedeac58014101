/*
 * Declares the client side of the clangd JSON-RPC connection: the standard lsp4j LanguageClient
 * callbacks plus custom notifications the daemon sends to push diagnostics, highlightings, DFA
 * input tables and tuples, and indexing progress. Every added method is a void notification, so
 * the daemon gets no reply.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.client;

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionGraphFinishedParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionIndexDiagsUpdatedParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionIndexPartFinishedParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionIndexingFinishedParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionIndexingMessageParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishDFAInputTables;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishDFAInputTuples;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishDiagnosticsParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishHighlightingsParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishTidyDiagnosticsParams;

import org.eclipse.lsp4j.jsonrpc.services.JsonNotification;
import org.eclipse.lsp4j.services.LanguageClient;

public interface ClangClient extends LanguageClient {

  @JsonNotification("clionPublishDiagnostics")
  void clionPublishDiagnostics(ClionPublishDiagnosticsParams params);

  /**
   * With no explicit name, lsp4j uses the method name itself as the JSON-RPC method, here
   * clionPublishHighlightingsPart.
   */
  @JsonNotification
  void clionPublishHighlightingsPart(ClionPublishHighlightingsParams params);

  /**
   * Shares its params type with clionPublishHighlightingsPart, yet the two are separate JSON-RPC
   * methods with their own handlers.
   */
  @JsonNotification("clionPublishHighlightings")
  void clionPublishHighlightings(ClionPublishHighlightingsParams params);

  @JsonNotification("clionPublishTidyDiagnostics")
  void clionPublishTidyDiagnostics(ClionPublishTidyDiagnosticsParams params);

  /**
   * Same payload type as clionPublishTidyDiagnostics under a distinct method name, so the two
   * streams can be handled separately.
   */
  @JsonNotification("clionPublishOurTidyDiagnostics")
  void clionPublishOurTidyDiagnostics(ClionPublishTidyDiagnosticsParams params);

  /**
   * Reuses the general diagnostics params type rather than the tidy one.
   */
  @JsonNotification("clionPublishClazyDiagnostics")
  void clionPublishClazyDiagnostics(ClionPublishDiagnosticsParams params);

  @JsonNotification
  void clionPublishDFAInputTables(ClionPublishDFAInputTables params);

  @JsonNotification
  void clionPublishDFAInputTuplesPart(ClionPublishDFAInputTuples params);

  /**
   * Paired with clionPublishDFAInputTuplesPart, which takes the same params type.
   */
  @JsonNotification
  void clionPublishDFAInputTuples(ClionPublishDFAInputTuples params);

  /**
   * Carries no params; only the method name is sent.
   */
  @JsonNotification
  void clionIndexingCanceled();

  @JsonNotification
  void clionIndexingMessage(ClionIndexingMessageParams params);

  @JsonNotification
  void clionIndexingFinished(ClionIndexingFinishedParams params);

  @JsonNotification
  void clionIndexDiagsUpdated(ClionIndexDiagsUpdatedParams params);

  @JsonNotification
  void clionGraphFinished(ClionGraphFinishedParams params);

  @JsonNotification
  void clionIndexPartFinished(ClionIndexPartFinishedParams params);

}
