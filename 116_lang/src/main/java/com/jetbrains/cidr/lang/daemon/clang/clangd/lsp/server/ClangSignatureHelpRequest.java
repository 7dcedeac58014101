/*
 * Asks the clangd server for signature help at a cursor position in one workspace file.
 * `createPromise` wraps a new request in a promise that declares a read of the file's AST
 * property. Later, `sendRequestImpl` turns the stored position parameters into an lsp4j signature
 * help call on the server's text document service. The request's constructor is private, so the
 * factory is the only way to build one.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.LocalWorkspaceFile;

import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.SignatureHelp;
import org.eclipse.lsp4j.SignatureHelpParams;
import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangSignatureHelpRequest extends ClangASTBasedRequest<TextDocumentPositionParams, SignatureHelp> {
  @NotNull
  public static ClangInteractionPromise<ClangSignatureHelpRequest> createPromise(@NotNull final ClangDaemonContext context,
                                                                                 @NotNull final LocalWorkspaceFile wf,
                                                                                 @NotNull final TextDocumentPositionParams params) {
    // The file's URL serves twice, as the AST file URL passed to the base request and as the key
    // of the property read declared on the promise just below.
    ClangSignatureHelpRequest request = new ClangSignatureHelpRequest(wf.getUrl(), params);
    // Only a read of `ClangProperty.Ast` for this URL is declared, and no write, because signature
    // help only consumes the parsed AST.
    ClangInteractionPromise<ClangSignatureHelpRequest> promise = new ClangInteractionPromiseImpl.Builder<>(request).
      addReadAccessedProperties(wf.getUrl(), ClangProperty.Ast).
      create();
    return promise;
  }

  private ClangSignatureHelpRequest(@NotNull final String astFileUrl,
                                    @NotNull final TextDocumentPositionParams params) {
    super(astFileUrl, params);
  }

  @Nullable
  @Override
  protected CompletableFuture<SignatureHelp> sendRequestImpl(@NotNull final ClangServer server,
                                                             @NotNull final ClangRemoteWorkspace ws) {
    // The lsp4j `signatureHelp` method takes `SignatureHelpParams`, so the stored document and
    // position are copied into a new parameter object on each send.
    SignatureHelpParams params = new SignatureHelpParams(myParams.getTextDocument(), myParams.getPosition());
    return server.getTextDocumentService().signatureHelp(params);
  }
}
