/*
 * Declares the notifications clangd sends in IDE mode: compiler diagnostics with highlightings,
 * two sets of clang-tidy results, Clazy results and name hints. Being notifications, none of them
 * gets a reply.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.client;

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishDiagnosticsParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishNamehintParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishTidyDiagnosticsParams;
import org.eclipse.lsp4j.jsonrpc.services.JsonNotification;
import org.eclipse.lsp4j.services.LanguageClient;

/**
 * What clangd in IDE mode sends to the IDE besides the standard client messages.
 */
public interface ClangClient extends LanguageClient {
  /**
   * With no value given, lsp4j takes the JSON-RPC method name from the Java method name, so
   * renaming any of these methods changes the message clangd must send.
   */
  @JsonNotification
  void clionPublishDiagnostics(ClionPublishDiagnosticsParams params);

  @JsonNotification
  void clionPublishOurTidyDiagnostics(ClionPublishTidyDiagnosticsParams params);

  @JsonNotification
  void clionPublishTidyDiagnostics(ClionPublishTidyDiagnosticsParams params);

  /**
   * Here the wire name is spelled out, so it stays bound to what clangd sends even if the Java
   * method is renamed.
   */
  @JsonNotification("clionPublishClazyDiagnostics")
  void clionPublishClazyDiagnostics(ClionPublishDiagnosticsParams params);

  @JsonNotification
  void clionPublishNamehints(ClionPublishNamehintParams params);
}
