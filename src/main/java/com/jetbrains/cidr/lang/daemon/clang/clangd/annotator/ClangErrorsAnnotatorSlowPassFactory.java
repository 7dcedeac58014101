/*
 * Registers a follow-up highlighting pass that runs only after the main clang errors pass has
 * completed, and creates a ClangErrorsAnnotatorSlowPass for each editor whose text is dirty for
 * that follow-up pass. The constructor obtains the follow-up pass id from the registrar, and each
 * created pass receives the main pass id. When the main pass id is -1, nothing is registered, both
 * ids stay -1 and an error is logged.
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

public final class ClangErrorsAnnotatorSlowPassFactory implements Disposable, DirtyScopeTrackingHighlightingPassFactory {
  private static final Logger LOG = Logger.getInstance(ClangErrorsAnnotatorSlowPassFactory.class.getName());
  /**
   * Id the registrar assigned to this factory's pass, used to look up the dirty range; -1 when
   * registration was skipped.
   */
  private final int myPassId;
  private final int myClangErrorsPassId;

  public ClangErrorsAnnotatorSlowPassFactory(@NotNull TextEditorHighlightingPassRegistrar highlightingPassRegistrar, int mainPassId) {
    if (mainPassId != -1) {
      // The single-element array makes this pass start only after the main pass completes; a
      // forced id of -1 lets the registrar pick a fresh id.
      myPassId = highlightingPassRegistrar.registerTextEditorHighlightingPass(this, new int[]{mainPassId}, null, false, -1);
      myClangErrorsPassId = mainPassId;
    }
    else {
      myPassId = -1;
      myClangErrorsPassId = -1;
      LOG.error("Failed to register post clang errors pass because main clang errors pass is missing!");
    }
  }

  public int getPassId() {
    return myPassId;
  }

  @Nullable
  public TextEditorHighlightingPass createHighlightingPass(@NotNull PsiFile file, @NotNull Editor editor) {
    TextRange dirtyRange = FileStatusMap.getDirtyTextRange(editor, myPassId);
    // A null range means nothing changed for this pass since it last ran, so no pass is scheduled.
    if (dirtyRange == null) return null;
    return new ClangErrorsAnnotatorSlowPass(file, editor.getDocument(), dirtyRange, myClangErrorsPassId);
  }

  /**
   * Nothing is held that needs releasing.
   */
  @Override
  public void dispose() {
  }
}
