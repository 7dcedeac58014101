/*
 * Wraps a ClangServer and forwards each call shown here to it, returning the wrapped server's own
 * futures and service objects. Calls that only notify, such as open, change, close or save, return
 * nothing. Queries such as completion, definition or the dumps hand back a CompletableFuture that
 * the wrapped server completes. The adapter keeps no state and adds no checks, so the caller must
 * keep the protocol order the server expects: initialize first, and shutdown before exit. Being
 * open, it lets a subclass intercept chosen calls and send the rest on through super.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server

import com.jetbrains.cidr.lang.daemon.clang.clangd.completion.CLionCompletionItem
import com.jetbrains.cidr.lang.daemon.clang.clangd.completion.CLionCompletionList
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionClangPreprocessResult
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCancelParseParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCompileCommandParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionDidChangeTextDocumentParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionDidCloseTextDocumentParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionDidDeleteTextDocumentParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionDidMoveTextDocumentParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionDidOpenTextDocumentParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionFileStats
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionMemoryUsageInfo
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionModeParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionReparseTextDocumentParams

import java.util.concurrent.CompletableFuture
import java.util.function.Consumer

import org.eclipse.lsp4j.CompletionParams
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.SymbolInformation
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TextDocumentPositionParams
import org.eclipse.lsp4j.jsonrpc.Endpoint
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.TextDocumentService
import org.eclipse.lsp4j.services.WorkspaceService

/**
 * Unlike ClangClientAdapter, this adapter keeps the wrapped server private, so neither a subclass
 * nor a caller can reach it except through these forwarding methods.
 */
open class ClangServerAdapter(private val myServer: ClangServer) : ClangServer {
    override fun clionDidOpen(params: ClionDidOpenTextDocumentParams?) {
        myServer.clionDidOpen(params)
    }

    override fun clionDidChange(params: ClionDidChangeTextDocumentParams?) {
        myServer.clionDidChange(params)
    }

    override fun clionReparse(params: ClionReparseTextDocumentParams?) {
        myServer.clionReparse(params)
    }

    override fun clionDidClose(params: ClionDidCloseTextDocumentParams?) {
        myServer.clionDidClose(params)
    }

    override fun clionDidDelete(params: ClionDidDeleteTextDocumentParams?) {
        myServer.clionDidDelete(params)
    }

    override fun clionDidMove(params: ClionDidMoveTextDocumentParams?) {
        myServer.clionDidMove(params)
    }

    override fun clionCancelParse(params: ClionCancelParseParams?) {
        myServer.clionCancelParse(params)
    }

    override fun clionDefinition(position: TextDocumentPositionParams): CompletableFuture<List<SymbolInformation>> {
        return myServer.clionDefinition(position)
    }

    override fun clionDidSave(params: DidSaveTextDocumentParams?) {
        myServer.clionDidSave(params)
    }

    override fun clionDumpAST(position: TextDocumentPositionParams): CompletableFuture<String> {
        return myServer.clionDumpAST(position)
    }

    override fun clionDumpTokens(position: TextDocumentPositionParams): CompletableFuture<String> {
        return myServer.clionDumpTokens(position)
    }

    /**
     * The service and endpoint getters return the wrapped server's objects, not wrappers, so calls
     * made through them skip any override in a subclass of this adapter.
     */
    override fun getTextDocumentService(): TextDocumentService {
        return myServer.textDocumentService
    }

    override fun clionCompletion(position: CompletionParams?): CompletableFuture<Either<MutableList<CLionCompletionItem>, CLionCompletionList>> {
        return myServer.clionCompletion(position)
    }

    override fun clionDebugDumpCompilationDatabase() {
        myServer.clionDebugDumpCompilationDatabase()
    }

    override fun clionDebugDumpUnsavedFiles() {
        myServer.clionDebugDumpUnsavedFiles()
    }

    /**
     * Memory stats, timing stats and clang-format configuration come back as futures of nullable
     * values, so callers must handle a future that completes with null.
     */
    override fun clionDebugDumpMemoryStat(): CompletableFuture<ClionMemoryUsageInfo?> {
        return myServer.clionDebugDumpMemoryStat()
    }

    /**
     * exit is forwarded at once, and no shutdown is sent or awaited first. Under the Language
     * Server Protocol, the caller should have completed shutdown beforehand.
     */
    override fun exit() {
        myServer.exit()
    }

    override fun clionClangFormatConfiguration(document: TextDocumentPositionParams?): CompletableFuture<String?> {
        return myServer.clionClangFormatConfiguration(document)
    }

    override fun clionRequestTimingsStat(document: TextDocumentIdentifier?): CompletableFuture<ClionFileStats?> {
        return myServer.clionRequestTimingsStat(document)
    }

    override fun getWorkspaceService(): WorkspaceService {
        return myServer.workspaceService
    }

    override fun shutdown(): CompletableFuture<Any?> {
        return myServer.shutdown()
    }

    /**
     * Nullable parameters and nullable result types pass through untouched, so a null params value
     * reaches the wrapped server and a null result reaches the caller.
     */
    override fun initialize(params: InitializeParams?): CompletableFuture<InitializeResult?> {
        return myServer.initialize(params)
    }

    override fun clionModeOn(params: ClionModeParams?): CompletableFuture<Boolean?> {
        return myServer.clionModeOn(params)
    }

    override fun clionParseCommandLine(commandLine: ClangCommandLine?): CompletableFuture<List<ClangCommandLineArgument?>?> {
        return myServer.clionParseCommandLine(commandLine)
    }

    override fun clionPreprocessFile(commandLine: ClionCompileCommandParams): CompletableFuture<CLionClangPreprocessResult?> {
        return myServer.clionPreprocessFile(commandLine)
    }

    override fun getRemoteEndpoint(): Endpoint {
        return myServer.remoteEndpoint
    }

    /**
     * No record of listeners is kept here, so matching an attach with its later detach depends
     * entirely on how the wrapped server compares the Consumer it receives.
     */
    override fun attachRequestsListener(idConsumer: Consumer<String>) {
        myServer.attachRequestsListener(idConsumer)
    }

    override fun detachRequestsListener(idConsumer: Consumer<String>) {
        myServer.detachRequestsListener(idConsumer)
    }

}
