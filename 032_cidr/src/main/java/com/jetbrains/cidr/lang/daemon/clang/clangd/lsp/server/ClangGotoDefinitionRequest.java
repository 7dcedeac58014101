/*
 * Sends a go-to-definition request to clangd for a position in a document and turns the returned
 * symbols into ClangSym values. createPromise wraps a request in a promise that declares read
 * access to the AST of the queried document. sendRequestImpl maps each SymbolInformation to its
 * name, an IDE URL with a line-column position, and a macro flag derived from its kind.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangSym;
import com.jetbrains.cidr.lang.daemon.clang.clangd.SourceLocation;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspace;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.SymbolInformation;
import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangGotoDefinitionRequest extends ClangASTBasedRequest<TextDocumentPositionParams, List<ClangSym>> {
  @NotNull
  private final ClangDaemonContext myContext;

  @NotNull
  public static ClangInteractionPromise<ClangGotoDefinitionRequest> createPromise(@NotNull ClangDaemonContext context,
                                                                                  @NotNull ClangGotoDefinitionRequest request) {
    // The URL is derived from the params' URI the same way as in the constructor, so the declared
    // access and the request refer to the same file.
    String url = context.getUrlConverter().fromUriToUrl(request.myParams.getTextDocument().getUri());
    return new ClangInteractionPromiseImpl.Builder<>(request).addReadAccessedProperties(url, ClangProperty.Ast).create();
  }

  public ClangGotoDefinitionRequest(@NotNull ClangDaemonContext context, @NotNull TextDocumentPositionParams params) {
    super(context.getUrlConverter().fromUriToUrl(params.getTextDocument().getUri()), params);
    myContext = context;
  }

  @Override
  @Nullable
  protected CompletableFuture<List<ClangSym>> sendRequestImpl(@NotNull ClangServer server, @NotNull ClangRemoteWorkspace ws) {
    return server
      .clionDefinition(myParams)
      .thenApply(infos -> {
        // Both a null and an empty reply give null rather than an empty list.
        if (ContainerUtil.isEmpty(infos)) return null;

        List<ClangSym> answer = new ArrayList<>(infos.size());
        for (SymbolInformation symInfo : infos) {
          Location loc = symInfo.getLocation();
          String targetUrl = myContext.getUrlConverter().fromUriToUrl(loc.getUri());
          // Only the start of the symbol's range is kept as its location.
          SourceLocation srcLoc = new SourceLocation(targetUrl, new ClangLineColPosition(loc.getRange().getStart()));
          answer.add(new ClangSym(symInfo.getName(), srcLoc, ClangRequestsHelper.isMacroLSPSymbolKind(symInfo.getKind())));
        }
        return answer;
      });
  }
}
