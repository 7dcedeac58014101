/*
 * Asks the server, through the custom clionDefinition call, for the definitions of the symbol at a
 * text position. Each returned SymbolInformation becomes a ClangSym holding the name, a source
 * location and a macro flag. The constructor hands the files registry and the file to reparse to
 * the AST-based base class. The promise declares a read of that file's Ast property. Server URIs
 * are turned back into IDE URLs by the context's URL converter.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.intellij.openapi.util.Pair;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangSym;
import com.jetbrains.cidr.lang.daemon.clang.clangd.SourceLocation;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.SymbolInformation;
import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangGotoDefinitionRequest extends ClangASTBasedRequest<TextDocumentPositionParams, List<ClangSym>> {
  @NotNull
  public static ClangRequestPromise create(@NotNull ClangGotoDefinitionRequest request) {
    // Uses a one-element list with setReadAccessedProperties; on a fresh builder this has the same
    // effect as addReadAccessedProperties.
    return new ClangRequestPromiseImpl.Builder(request)
      .setReadAccessedProperties(Collections.singletonList(Pair.create(request.getFile().getUrl(), ClangProperty.Ast))).create();
  }

  private final @NotNull ClangDaemonContext myContext;

  public ClangGotoDefinitionRequest(@NotNull ClangDaemonContext context,
                                    @NotNull ClangFile reparseFile, @NotNull TextDocumentPositionParams params) {
    super(context.getFilesRegistry(), reparseFile, params);
    myContext = context;
  }

  @Override
  public @NotNull ClangRequestType getType() {
    return ClangRequestType.GotoDefinition;
  }

  @Override
  protected @Nullable CompletableFuture<List<ClangSym>> sendRequestImpl(@NotNull ClangServer server, @NotNull TextDocumentPositionParams params) {
    return server.clionDefinition(params).thenApply(
      infos -> {
        // A null or empty server answer yields null rather than an empty list.
        if (ContainerUtil.isEmpty(infos)) {
          return null;
        }
        List<ClangSym> answer = new ArrayList<>(infos.size());
        for (SymbolInformation symInfo : infos) {
          Location loc = symInfo.getLocation();
          String targetUrl = myContext.getUrlConverter().fromUriToUrl(loc.getUri());
          SourceLocation srcLoc = new SourceLocation(targetUrl, new ClangLineColPosition(loc.getRange().getStart()));

          // The macro flag is derived from the LSP symbol kind by ClangRequestsHelper.
          answer.add(new ClangSym(symInfo.getName(), srcLoc, ClangRequestsHelper.isMacroLSPSymbolKind(symInfo.getKind())));
        }
        return answer;
      }
    );
  }
}
