/*
 * Shared base for position-based goto requests: it keeps the daemon context and converts LSP
 * symbol answers into ClangSym values that point at local files. Subclasses make their own server
 * call and pass its reply to collectResults.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangSym;
import com.jetbrains.cidr.lang.daemon.clang.clangd.SourceLocation;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.LocalWorkspaceFile;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.SymbolInformation;
import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ClangGotoRequestBase extends ClangASTBasedRequest<TextDocumentPositionParams, List<ClangSym>> {
  @NotNull
  protected final ClangDaemonContext myContext;

  ClangGotoRequestBase(@NotNull ClangDaemonContext context, @NotNull LocalWorkspaceFile wf, @NotNull TextDocumentPositionParams params) {
    // The workspace file's URL is handed to the AST-based base as the file this request concerns.
    super(wf.getUrl(), params);
    this.myContext = context;
  }

  @Nullable
  protected List<ClangSym> collectResults(@Nullable List<? extends SymbolInformation> infos) {
    // A null or empty reply yields null rather than an empty list, so callers must handle null.
    if (ContainerUtil.isEmpty(infos)) return null;
    List<ClangSym> answer = new ArrayList<>(infos.size());
    for (SymbolInformation symInfo : infos) {
      Location loc = symInfo.getLocation();
      // Server URIs go through the context's URL converter to a local path, then back to a
      // java.net URI via the VFS helper.
      URI javaURI = VfsUtil.toUri(new File(this.myContext.getUrlConverter().fromUri(loc.getUri())));
      // Only the start of the symbol's range is kept; the end is dropped.
      SourceLocation srcLoc = new SourceLocation(javaURI, new ClangLineColPosition(loc.getRange().getStart()));
      // The LSP symbol kind only decides whether the result is flagged as a macro.
      answer.add(new ClangSym(symInfo.getName(), srcLoc, ClangRequestsHelper.isMacroLSPSymbolKind(symInfo.getKind())));
    }
    return answer;
  }
}
