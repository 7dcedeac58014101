/*
 * Registers the reparsing pass with the highlighting registrar and creates an instance of it per
 * editor. It only creates one when the file's language is supported and there is a dirty text
 * range recorded for this pass's id.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.reparsing;

import com.intellij.codeHighlighting.DirtyScopeTrackingHighlightingPassFactory;
import com.intellij.codeHighlighting.TextEditorHighlightingPass;
import com.intellij.codeHighlighting.TextEditorHighlightingPassRegistrar;
import com.intellij.codeInsight.daemon.impl.FileStatusMap;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.lang.OCLanguageUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OCLanguageServiceReparsingPassFactory implements Disposable, DirtyScopeTrackingHighlightingPassFactory {
  private final int myPassId;

  /**
   * The id returned by registration is stored in `myPassId`. It is later used to look up this
   * pass's dirty range in `FileStatusMap`.
   */
  public OCLanguageServiceReparsingPassFactory(@NotNull TextEditorHighlightingPassRegistrar highlightingPassRegistrar) {
    // runs before the pass with id 4
    myPassId = highlightingPassRegistrar.registerTextEditorHighlightingPass(this,
        TextEditorHighlightingPassRegistrar.Anchor.BEFORE,
        4,
        false, false);
  }

  @Override
  public int getPassId() {
    return myPassId;
  }

  @Nullable
  @Override
  public TextEditorHighlightingPass createHighlightingPass(@NotNull PsiFile file, @NotNull Editor editor) {
    if (!OCLanguageUtils.isSupported(file)) {
      return null;
    }

    // With no dirty range for this pass id, no pass is created, so no reparse is requested.
    if (FileStatusMap.getDirtyTextRange(editor, myPassId) == null) return null;
    return new OCLanguageServiceReparsingPass(file.getProject(), file, editor.getDocument());
  }

  @Override
  public void dispose() {
  }
}
