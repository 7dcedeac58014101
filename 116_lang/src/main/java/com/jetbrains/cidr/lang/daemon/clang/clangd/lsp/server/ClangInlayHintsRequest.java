/*
 * Requests inlay hints for one document from clangd and sorts them into parameter hints and type
 * hints keyed by document offset. The reply is not converted inside thenApply itself:
 * sendRequestImpl hands the conversion to a CachingSupplier, and the conversion reads the IDE
 * document for myVirtualFile to turn LSP positions into offsets. Hints on lines outside the
 * document are dropped. Type hints have the URIs inside their type fragments rewritten in place
 * from server form to local file URIs.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangLanguageServiceUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.client.CachingSupplier;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClangdInlayHint;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangNamehintConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangTypehintConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionInlayHintFragment;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionInlayHintInfo;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.InlayHintsParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.LocalWorkspaceFile;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangInlayHintsRequest extends ClangASTBasedRequest<InlayHintsParams, CachingSupplier<ClangdInlayHintData>> {
  @NotNull
  final ClangDaemonContext myContext;
  /**
   * The file whose IDE document is looked up during conversion, to bound line numbers and compute
   * offsets.
   */
  @NotNull
  final VirtualFile myVirtualFile;

  @NotNull
  public static ClangInteractionPromise<ClangInlayHintsRequest> createPromise(@NotNull ClangDaemonContext context, @NotNull LocalWorkspaceFile wf,
                                                                              @NotNull VirtualFile virtualFile, @NotNull TextDocumentIdentifier docIdent,
                                                                              @Nullable ClionClangNamehintConfigParams parameterConfig, @Nullable ClionClangTypehintConfigParams typeConfig) {
    // The workspace file's URL both names the request's file and is registered with the Ast
    // property as read-accessed.
    return new ClangInteractionPromiseImpl.Builder<>(new ClangInlayHintsRequest(context, wf.getUrl(), virtualFile, docIdent, parameterConfig, typeConfig))
      .addReadAccessedProperties(wf.getUrl(), ClangProperty.Ast).create();
  }

  private ClangInlayHintsRequest(@NotNull ClangDaemonContext context, @NotNull String url, @NotNull VirtualFile virtualFile, @NotNull TextDocumentIdentifier docIdent,
                                 @Nullable ClionClangNamehintConfigParams parameterConfig,
                                 @Nullable ClionClangTypehintConfigParams typeConfig) {
    // Either hint config may be null; both are passed unchanged into the request params.
    super(url, new InlayHintsParams(docIdent, parameterConfig, typeConfig));
    this.myContext = context;
    this.myVirtualFile = virtualFile;
  }

  @Override
  @Nullable
  protected CompletableFuture<CachingSupplier<ClangdInlayHintData>> sendRequestImpl(@NotNull ClangServer server, @NotNull ClangRemoteWorkspace ws) {
    // The conversion sits in a lambda given to CachingSupplier instead of running directly in
    // thenApply.
    return server.clangdInlayHints(myParams).thenApply(it -> new CachingSupplier<>(() -> toClangdInlayHintData(it)));
  }

  @Nullable
  private ClangdInlayHintData toClangdInlayHintData(@Nullable List<ClangdInlayHint> hints) {
    // No hints, or no document for the file, gives null rather than empty maps.
    if (ContainerUtil.isEmpty(hints)) return null;
    Document document = myContext.getIdeFacade().getDocument(myVirtualFile);
    if (document == null) return null;

    final int numLinesInDocument = document.getLineCount();
    HashMap<Integer, ClangdInlayHint> paramHints = new HashMap<>();
    HashMap<Integer, ClangdInlayHint> typeHints = new HashMap<>();
    hints.forEach((hint) -> {
      // Kind strings are capitalized to match enum constant names, so "parameter" becomes
      // Parameter; an unknown kind makes valueOf throw, and a null kind or range throws
      // NullPointerException.
      InlayHintKind kind = InlayHintKind.valueOf(StringUtil.capitalize(Objects.requireNonNull(hint.getKind())));
      Position hintPos = getHintPosition(kind, Objects.requireNonNull(hint.getRange()));
      int docLine = hintPos.getLine();
      if (docLine < 0 || docLine >= numLinesInDocument) return;

      int offset = ClangLanguageServiceUtils.lspPos2Offset(document, hintPos);
      // Any kind other than Parameter or Designator counts as a type hint; both maps are keyed by
      // offset, so a later hint at the same offset replaces the earlier one.
      if (kind != InlayHintKind.Parameter && kind != InlayHintKind.Designator) {
        fixTypehintLocations(hint);
        typeHints.put(offset, hint);
      }
      else {
        paramHints.put(offset, hint);
      }
    });
    return new ClangdInlayHintData(paramHints, typeHints);
  }

  // Parameter and designator hints sit before their range, all other hints after it.
  @NotNull
  private static Position getHintPosition(@NotNull InlayHintKind kind, @NotNull Range range) {
    Position position = kind != InlayHintKind.Parameter && kind != InlayHintKind.Designator ? range.getEnd() : range.getStart();

    return position;
  }

  /**
   * Does nothing when the hint carries no type info or no fragment list.
   */
  private void fixTypehintLocations(@NotNull ClangdInlayHint hint) {
    ClionInlayHintInfo typeInfo = hint.getTypeInfo();
    List<ClionInlayHintFragment> fragments;
    if (typeInfo != null && (fragments = typeInfo.getHintFragments()) != null) {
      this.fixTypeLocations(fragments);
    }
  }

  private void fixTypeLocations(@Nullable List<ClionInlayHintFragment> fragments) {
    if (fragments != null) {
      fragments.forEach(this::fixFragmentLocation);
    }
  }

  // Replaces the server-side URI of the fragment's type location with a local file URI, recursing into template arguments.
  private void fixFragmentLocation(@NotNull ClionInlayHintFragment fragment) {
    Location loc = fragment.getTypeLocation();
    if (loc == null) return;
    // The fragment is changed in place, so the hint stored in typeHints ends up with local URIs;
    // the range is kept unchanged.
    URI javaURI = VfsUtil.toUri(new File(myContext.getUrlConverter().fromUri(loc.getUri())));
    Location fixedLoc = new Location(javaURI.toString(), loc.getRange());
    fragment.setTypeLocation(fixedLoc);
    // Template arguments are fragments too and get the same rewrite, at any depth.
    fixTypeLocations(fragment.getTemplateArgs());
  }
}
