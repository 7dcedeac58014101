/*
 * Builds the reparse pass for editors. The constructor registers the factory with the highlighting
 * registrar once and keeps the returned id. createHighlightingPass uses that id to skip editors
 * whose document has nothing dirty for this pass.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.reparsing;

import com.intellij.codeHighlighting.DirtyScopeTrackingHighlightingPassFactory;
import com.intellij.codeHighlighting.TextEditorHighlightingPass;
import com.intellij.codeHighlighting.TextEditorHighlightingPassRegistrar;
import com.intellij.codeInsight.daemon.impl.FileStatusMap;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OCLanguageServiceReparsingPassFactory
    implements Disposable, DirtyScopeTrackingHighlightingPassFactory {

  private final int myPassId;

  public OCLanguageServiceReparsingPassFactory(@NotNull TextEditorHighlightingPassRegistrar highlightingPassRegistrar) {
    // Anchored to run before the pass with id 4, with no extra intentions pass and outside
    // post-highlighting.
    myPassId = highlightingPassRegistrar.registerTextEditorHighlightingPass(
        this,
        TextEditorHighlightingPassRegistrar.Anchor.BEFORE,
        4,
        false,
        false);
  }

  @Override
  public int getPassId() {
    return myPassId;
  }

  @SuppressWarnings("UnstableApiUsage")
  @Nullable
  @Override
  public TextEditorHighlightingPass createHighlightingPass(@NotNull PsiFile file, @NotNull Editor editor) {
    // A null dirty range means nothing changed for this pass since it last ran, so returning null
    // avoids a needless reparse.
    if (FileStatusMap.getDirtyTextRange(editor, myPassId) == null) {
      return null;
    }
    return new OCLanguageServiceReparsingPass(file.getProject(), file, editor.getDocument());
  }

  @Override
  public void dispose() {
  }
}
