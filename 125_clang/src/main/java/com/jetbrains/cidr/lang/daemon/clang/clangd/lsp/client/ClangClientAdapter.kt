/*
 * Wraps a ClangClient and forwards each LSP client callback to it, both the Clion-specific
 * notifications and the standard lsp4j ones. Each override passes its argument unchanged to
 * myClient and adds no state, filtering or threading of its own. Request methods return the
 * wrapped client's CompletableFuture itself rather than a new one. The class and its overrides are
 * open, so a subclass can replace single callbacks and leave the rest delegated.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.client

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionGraphFinishedParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionIndexDiagsUpdatedParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionIndexPartFinishedParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionIndexingFinishedParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionIndexingMessageParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishDFAInputsParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishDiagnosticsParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishHighlightingsParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishTidyDiagnosticsParams

import java.util.concurrent.CompletableFuture

import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.WorkDoneProgressCreateParams

/**
 * Adapter for [ClangClient]
 */
open class ClangClientAdapter(private val myClient: ClangClient) : ClangClient {
  /**
   * Clion-specific diagnostics take their own path, separate from the standard publishDiagnostics
   * below, and each is forwarded only to its matching method on myClient.
   */
  override fun clionPublishDiagnostics(diagnostics: ClionPublishDiagnosticsParams) {
    myClient.clionPublishDiagnostics(diagnostics)
  }

  /**
   * The partial and the full highlighting callbacks take the same params type but stay separate
   * calls, so a subclass can tell them apart.
   */
  override fun clionPublishHighlightingsPart(highlightings: ClionPublishHighlightingsParams) {
    myClient.clionPublishHighlightingsPart(highlightings)
  }

  override fun clionPublishHighlightings(highlightings: ClionPublishHighlightingsParams) {
    myClient.clionPublishHighlightings(highlightings)
  }

  override fun clionPublishTidyDiagnostics(diagnostics: ClionPublishTidyDiagnosticsParams) {
    myClient.clionPublishTidyDiagnostics(diagnostics)
  }

  override fun clionPublishOurTidyDiagnostics(diagnostics: ClionPublishTidyDiagnosticsParams) {
    myClient.clionPublishOurTidyDiagnostics(diagnostics)
  }

  /**
   * The nullable parameters here and in the indexing callbacks are passed through as is, so
   * myClient must cope with a null argument.
   */
  override fun clionPublishClazyDiagnostics(diagnostics: ClionPublishDiagnosticsParams?) {
    myClient.clionPublishClazyDiagnostics(diagnostics)
  }

  override fun clionPublishDFAInput(input: ClionPublishDFAInputsParams) {
    myClient.clionPublishDFAInput(input)
  }

  /**
   * Takes no params, so only the fact of the call reaches myClient.
   */
  override fun clionIndexingCanceled() {
    myClient.clionIndexingCanceled()
  }

  override fun clionIndexingMessage(params: ClionIndexingMessageParams?) {
    myClient.clionIndexingMessage(params)
  }

  override fun clionIndexingFinished(params: ClionIndexingFinishedParams?) {
    myClient.clionIndexingFinished(params)
  }

  override fun clionIndexDiagsUpdated(params: ClionIndexDiagsUpdatedParams?) {
    myClient.clionIndexDiagsUpdated(params)
  }

  override fun clionGraphFinished(params: ClionGraphFinishedParams?) {
    myClient.clionGraphFinished(params)
  }

  override fun clionIndexPartFinished(params: ClionIndexPartFinishedParams?) {
    myClient.clionIndexPartFinished(params)
  }

  /**
   * Returns the delegate's future directly, so its completion and cancellation follow myClient
   * exactly.
   */
  override fun applyEdit(params: ApplyWorkspaceEditParams?): CompletableFuture<ApplyWorkspaceEditResponse> = myClient.applyEdit(params)

  override fun registerCapability(params: RegistrationParams?): CompletableFuture<Void> = myClient.registerCapability(params)

  override fun unregisterCapability(params: UnregistrationParams?): CompletableFuture<Void> = myClient.unregisterCapability(params)

  /**
   * The telemetry payload is an untyped Any, so its shape is whatever the sender put there.
   */
  override fun telemetryEvent(obj: Any) {
    myClient.telemetryEvent(obj)
  }

  /**
   * Standard LSP diagnostics, forwarded independently of the Clion diagnostic callbacks above.
   */
  override fun publishDiagnostics(diagnostics: PublishDiagnosticsParams) {
    myClient.publishDiagnostics(diagnostics)
  }

  override fun showMessage(messageParams: MessageParams) {
    myClient.showMessage(messageParams)
  }

  /**
   * The user's chosen action arrives through myClient's future, which is handed back unchanged.
   */
  override fun showMessageRequest(requestParams: ShowMessageRequestParams): CompletableFuture<MessageActionItem> = myClient.showMessageRequest(requestParams)

  override fun logMessage(message: MessageParams) {
    myClient.logMessage(message)
  }

  /**
   * The progress token is created by myClient; later notifyProgress calls go to the same client.
   */
  override fun createProgress(params: WorkDoneProgressCreateParams?): CompletableFuture<Void> = myClient.createProgress(params)

  override fun notifyProgress(params: ProgressParams?) {
    myClient.notifyProgress(params)
  }
}
