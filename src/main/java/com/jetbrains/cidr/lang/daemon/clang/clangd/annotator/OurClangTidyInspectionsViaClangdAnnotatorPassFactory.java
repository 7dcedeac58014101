/*
 * Registers the pass for our clang-tidy inspections via clangd so that it runs after the reparsing
 * pass completes, and creates that pass for editors with a dirty range. The dirty range only
 * decides whether a pass is created at all; the pass itself is not given the range. When the
 * reparsing pass id is -1, no pass is registered, the id stays -1 and an error is logged.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.annotator;

import com.intellij.codeHighlighting.DirtyScopeTrackingHighlightingPassFactory;
import com.intellij.codeHighlighting.TextEditorHighlightingPass;
import com.intellij.codeHighlighting.TextEditorHighlightingPassRegistrar;
import com.intellij.codeInsight.daemon.impl.FileStatusMap;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OurClangTidyInspectionsViaClangdAnnotatorPassFactory implements Disposable, DirtyScopeTrackingHighlightingPassFactory {
  private static final Logger LOG = Logger.getInstance(OurClangTidyInspectionsViaClangdAnnotatorPassFactory.class);
  private final int myPassId;

  public OurClangTidyInspectionsViaClangdAnnotatorPassFactory(@NotNull TextEditorHighlightingPassRegistrar registrar, int reparsingPassId) {
    if (reparsingPassId != -1) {
      // The pass waits for reparsing to complete; the forced id of -1 lets the registrar assign a
      // fresh id.
      myPassId = registrar.registerTextEditorHighlightingPass(this, new int[]{reparsingPassId}, null, false, -1);
    }
    else {
      myPassId = -1;
      LOG.error("Failed to register OurClangTidyViaClangdAnnotator pass because reparsing pass is missing!");
    }
  }

  public int getPassId() {
    return myPassId;
  }

  @Nullable
  public TextEditorHighlightingPass createHighlightingPass(@NotNull PsiFile file, @NotNull Editor editor) {
    TextRange dirtyRange = FileStatusMap.getDirtyTextRange(editor, myPassId);
    // A null range means nothing is dirty for this pass, so it is skipped.
    if (dirtyRange == null) return null;
    return new OurClangTidyInspectionsViaClangdAnnotatorPass(file, editor.getDocument());
  }

  /**
   * Nothing is held that needs releasing.
   */
  @Override
  public void dispose() {
  }
}
