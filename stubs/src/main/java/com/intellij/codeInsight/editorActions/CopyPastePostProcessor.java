// Stand-in for the host platform's CopyPastePostProcessor: adds data to a copy and acts on it at the paste.
package com.intellij.codeInsight.editorActions;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

import java.awt.datatransfer.Transferable;
import java.util.Collections;
import java.util.List;

public abstract class CopyPastePostProcessor<T extends TextBlockTransferableData> {
  public abstract @NotNull List<T> collectTransferableData(PsiFile file, Editor editor, int @NotNull [] startOffsets, int @NotNull [] endOffsets);

  public @NotNull List<T> extractTransferableData(@NotNull Transferable content) {
    return Collections.emptyList();
  }

  public void processTransferableData(@NotNull Project project, @NotNull Editor editor, @NotNull RangeMarker bounds, int caretOffset,
                                      @NotNull Ref<Boolean> indented, @NotNull List<T> values) {
  }
}
