/*
 * Creates the clangd error highlighting pass for an editor and registers it with the IDE so that
 * it runs after the reparsing pass has finished. Registration happens once in the constructor and
 * yields the pass id under which dirty ranges are tracked. Each request then builds a pass over
 * only the part of the document marked dirty for that id.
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

public final class ClangErrorsAnnotatorPassFactory implements Disposable, DirtyScopeTrackingHighlightingPassFactory {
  private static final Logger LOG = Logger.getInstance(ClangErrorsAnnotatorPassFactory.class.getName());

  private final int myPassId;

  public ClangErrorsAnnotatorPassFactory(@NotNull TextEditorHighlightingPassRegistrar highlightingPassRegistrar, int reparsingPassId) {
    // Registers with the reparsing pass as the one to wait for, no pass it must start after, no
    // intentions pass after it, and -1 so the registrar picks the id.
    if (reparsingPassId != -1) {
      myPassId = highlightingPassRegistrar.registerTextEditorHighlightingPass(this,
                                                                              new int[]{reparsingPassId},
                                                                              null, false, -1);
    } else {
      // Without a reparsing pass the factory keeps the id -1 and only logs an error.
      myPassId = -1;
      LOG.error("Failed to register clang annotator pass because reparsing pass is missing!");
    }
  }

  public int getPassId() {
    return myPassId;
  }

  @Override
  public @Nullable TextEditorHighlightingPass createHighlightingPass(@NotNull PsiFile file, @NotNull Editor editor) {
    final TextRange dirtyRange = FileStatusMap.getDirtyTextRange(editor, myPassId);
    // No dirty range means nothing changed for this pass since it last ran, so no pass is created.
    if (dirtyRange == null) {
      return null;
    }
    return new ClangErrorsAnnotatorPass(file, editor, editor.getDocument(), dirtyRange);
  }

  @Override
  public void dispose() { }
}
