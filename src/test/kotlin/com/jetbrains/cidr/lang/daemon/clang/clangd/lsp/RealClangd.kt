/*
 * Starts an external clangd that talks over its stdin and stdout, completes the LSP initialize
 * handshake with it, and opens the given source in it. It then builds a language service from the
 * project's daemon context. That service's server accessor answers lifecycle calls with completed
 * futures and forwards each posted request synchronously to the clangd proxy. The service is
 * registered as the project's language service provider, so code run by the block reaches this
 * process. The process is destroyed afterwards, even when the block throws.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp

import com.intellij.openapi.components.impl.ComponentManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangRequest
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServer
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerAccessor
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerAccessorProvider
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.jsonrpc.Launcher
import java.io.File
import java.util.concurrent.CompletableFuture

/**
 * Runs the machine's clangd (told of the file the standard way) under the project's started clangd
 * service; the block's requests reach it. The IDE's own clangd build is not to be had.
 */
fun withRealClangd(project: Project, source: VirtualFile, block: () -> Unit) {
  // Clangd is switched on before the service is built, and nothing here switches it off again.
  ClangUtils.forceClangdOn(project)
  // Stderr is discarded rather than piped, so an unread error pipe cannot fill up and stall the
  // process.
  val clangd = ProcessBuilder("clangd").redirectError(ProcessBuilder.Redirect.DISCARD).start()
  try {
    // The local endpoint is a bare Any() that exposes no handlers, so only the remote ClangServer
    // proxy is used; clangd's stdout feeds the launcher and its stdin receives what the launcher
    // writes.
    val launcher = Launcher.createLauncher(Any(), ClangServer::class.java, clangd.inputStream, clangd.outputStream)
    launcher.startListening()
    val server = launcher.remoteProxy
    // The initialize reply is awaited with get() before initialized is sent, which is the order
    // the LSP handshake requires.
    server.initialize(InitializeParams()).get()
    server.initialized(InitializedParams())
    val accessor = object : ClangServerAccessor {
      override fun isRunningSynchronously() = true
      override fun shutDown(): CompletableFuture<Int> = CompletableFuture.completedFuture(0)
      override fun stop(): CompletableFuture<Int> = CompletableFuture.completedFuture(0)
      override fun getCapabilities() = null
      // The request is sent on the calling thread, and its return value is wrapped in an
      // already-completed future without waiting on it; this matches isRunningSynchronously
      // returning true.
      override fun post(request: ClangRequest): CompletableFuture<*> = CompletableFuture.completedFuture(request.send(server))
    }
    // Every member is delegated to the project's real context except two: the accessor provider,
    // which always hands out the accessor above, and the immediate server start, which is turned
    // off.
    val context = object : ClangDaemonContext by ClangDaemonContextImpl.create(project, File("/usr/bin/clangd"), true) {
      override fun getServerAccessorProvider() = ClangServerAccessorProvider { accessor }
      override fun shouldStartServerImmediately() = false
    }
    val service = ClangdLanguageService.create(context)
    val text = String(source.contentsToByteArray())
    // The document is opened directly on the server as version 1 with the language id "cpp". Its
    // URI comes from the service's URL converter, so it matches the URIs that later requests
    // carry. The bytes are decoded with the platform default charset.
    server.textDocumentService.didOpen(DidOpenTextDocumentParams(TextDocumentItem(service.urlConverter.toUri(source.url), "cpp", 1, text)))
    (project as ComponentManagerImpl).registerServiceInstance(ClangLanguageServiceProvider::class.java, object : ClangLanguageServiceProvider {
      override fun start() = CompletableFuture.completedFuture<ClangLanguageService>(service)
      override fun stop() = CompletableFuture.completedFuture(0)
      override fun getService() = service
      override fun getServiceFuture() = start()
    })
    block()
  }
  finally {
    // Runs whether or not the block threw; the registered provider and the clangd switch are left
    // in place.
    clangd.destroy()
  }
}
