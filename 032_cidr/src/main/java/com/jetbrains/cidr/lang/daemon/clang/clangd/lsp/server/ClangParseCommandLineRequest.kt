/*
 * Describes the request that asks the clang server to split a ClangCommandLine into
 * ClangCommandLineArgument values, and builds the promise that tracks it.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server

import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspace

import java.util.concurrent.CompletableFuture

class ClangParseCommandLineRequest(commandLine: ClangCommandLine) :
    ClangAbstractRequest<ClangCommandLine, List<ClangCommandLineArgument>>(commandLine) {

    companion object {
        fun createPromise(request: ClangParseCommandLineRequest): ClangInteractionPromise<ClangParseCommandLineRequest> {
            return ClangInteractionPromiseImpl.Builder(request).create()
        }
    }

    /**
     * The workspace argument is unused; only myParams, the command line given to the constructor,
     * is sent to the server.
     */
    override fun sendRequest(server: ClangServer, ws: ClangRemoteWorkspace): CompletableFuture<List<ClangCommandLineArgument>>? {
        return server.clionParseCommandLine(myParams)
    }
}
