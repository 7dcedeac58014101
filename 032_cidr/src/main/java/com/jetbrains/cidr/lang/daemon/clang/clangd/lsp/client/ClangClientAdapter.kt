/*
 * Wraps a ClangClient and passes each call shown here straight to it, with the same argument and,
 * for requests, the same returned future. It keeps no state beyond the wrapped client, so
 * ordering, threading and error handling are whatever that client does. Because the class is open
 * and each method forwards on its own, a subclass can override one callback, add its own work, and
 * call super to keep the delegation for the rest.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.client

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishDFAInputsParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishDiagnosticsParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishHighlightingsParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishNamehintParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishTidyDiagnosticsParams

import java.util.concurrent.CompletableFuture

import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.UnregistrationParams

/**
 * myClient is public, so callers can reach the wrapped client directly and bypass any override a
 * subclass adds.
 */
open class ClangClientAdapter(val myClient: ClangClient) : ClangClient {
    override fun clionPublishDiagnostics(diagnostics: ClionPublishDiagnosticsParams) {
        myClient.clionPublishDiagnostics(diagnostics)
    }

    override fun clionPublishHighlightings(highlightings: ClionPublishHighlightingsParams) {
        myClient.clionPublishHighlightings(highlightings)
    }

    override fun clionPublishTidyDiagnostics(diagnostics: ClionPublishTidyDiagnosticsParams) {
        myClient.clionPublishTidyDiagnostics(diagnostics)
    }

    /**
     * Tidy diagnostics arrive through two separate callbacks that share one params type, and each
     * goes to its own method on the wrapped client; they are never merged.
     */
    override fun clionPublishOurTidyDiagnostics(diagnostics: ClionPublishTidyDiagnosticsParams) {
        myClient.clionPublishOurTidyDiagnostics(diagnostics)
    }

    override fun clionPublishNamehints(namehints: ClionPublishNamehintParams) {
        myClient.clionPublishNamehints(namehints)
    }

    override fun clionPublishDFAInput(input: ClionPublishDFAInputsParams) {
        myClient.clionPublishDFAInput(input)
    }

    /**
     * The returned future is the wrapped client's own, so its completion and any failure reach the
     * server unchanged; a null params value is passed on as is.
     */
    override fun applyEdit(params: ApplyWorkspaceEditParams?): CompletableFuture<ApplyWorkspaceEditResponse> {
        return myClient.applyEdit(params)
    }

    override fun registerCapability(params: RegistrationParams?): CompletableFuture<Void> {
        return myClient.registerCapability(params)
    }

    override fun unregisterCapability(params: UnregistrationParams?): CompletableFuture<Void> {
        return myClient.unregisterCapability(params)
    }

    override fun telemetryEvent(obj: Any) {
        myClient.telemetryEvent(obj)
    }

    override fun publishDiagnostics(diagnostics: PublishDiagnosticsParams) {
        myClient.publishDiagnostics(diagnostics)
    }

    override fun showMessage(messageParams: MessageParams) {
        myClient.showMessage(messageParams)
    }

    override fun showMessageRequest(requestParams: ShowMessageRequestParams): CompletableFuture<MessageActionItem> {
        return myClient.showMessageRequest(requestParams)
    }

    override fun logMessage(message: MessageParams) {
        myClient.logMessage(message)
    }
}
