// Stand-in for the host platform's EnterHandlerDelegate: a language's step before the editor's Enter handling.
package com.intellij.codeInsight.editorActions.enter;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.actionSystem.EditorActionHandler;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface EnterHandlerDelegate {
  /** Continue: the next delegate decides; Default: the plain Enter runs at the (maybe moved) caret now; Stop: no Enter. */
  enum Result { Default, Continue, Stop }

  Result preprocessEnter(@NotNull PsiFile file, @NotNull Editor editor, @NotNull Ref<Integer> caretOffset,
                         @NotNull Ref<Integer> caretAdvance, @NotNull DataContext dataContext,
                         @Nullable EditorActionHandler originalHandler);
}
