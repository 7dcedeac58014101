/*
 * Lets a subclass intercept chosen server messages while the wrapped client still receives them.
 * Each method here forwards its argument unchanged and returns the wrapped client's result. A
 * subclass that overrides a method has to call super to keep the message reaching the wrapped
 * client, or it swallows it.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.client;

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishDiagnosticsParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishNamehintParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishTidyDiagnosticsParams;
import org.eclipse.lsp4j.MessageActionItem;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.ShowMessageRequestParams;
import org.jetbrains.annotations.NotNull;

import java.util.concurrent.CompletableFuture;

/**
 * Passes every message to another client; subclasses override the ones they watch.
 */
public class ClangClientAdapter implements ClangClient {
  /**
   * The client every message ends at; it is set once in the constructor and never replaced.
   */
  @NotNull private final ClangClient myClient;

  public ClangClientAdapter(@NotNull ClangClient client) {
    myClient = client;
  }

  @Override
  public void clionPublishDiagnostics(ClionPublishDiagnosticsParams params) {
    myClient.clionPublishDiagnostics(params);
  }

  @Override
  public void clionPublishOurTidyDiagnostics(ClionPublishTidyDiagnosticsParams params) {
    myClient.clionPublishOurTidyDiagnostics(params);
  }

  @Override
  public void clionPublishTidyDiagnostics(ClionPublishTidyDiagnosticsParams params) {
    myClient.clionPublishTidyDiagnostics(params);
  }

  @Override
  public void clionPublishClazyDiagnostics(ClionPublishDiagnosticsParams params) {
    myClient.clionPublishClazyDiagnostics(params);
  }

  @Override
  public void clionPublishNamehints(ClionPublishNamehintParams params) {
    myClient.clionPublishNamehints(params);
  }

  @Override
  public void telemetryEvent(Object object) {
    // Telemetry is forwarded too, so the wrapped client decides whether it is handled or only
    // logged.
    myClient.telemetryEvent(object);
  }

  @Override
  public void publishDiagnostics(PublishDiagnosticsParams diagnostics) {
    myClient.publishDiagnostics(diagnostics);
  }

  @Override
  public void showMessage(MessageParams messageParams) {
    myClient.showMessage(messageParams);
  }

  @Override
  public CompletableFuture<MessageActionItem> showMessageRequest(ShowMessageRequestParams requestParams) {
    // The returned future is the wrapped client's own, so clangd's request is answered whenever
    // and however that client completes it.
    return myClient.showMessageRequest(requestParams);
  }

  @Override
  public void logMessage(MessageParams message) {
    myClient.logMessage(message);
  }
}
