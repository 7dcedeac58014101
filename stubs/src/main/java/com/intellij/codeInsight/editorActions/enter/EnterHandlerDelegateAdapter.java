// Stand-in for the host platform's EnterHandlerDelegateAdapter: an Enter step that leaves Enter to the others.
package com.intellij.codeInsight.editorActions.enter;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.actionSystem.EditorActionHandler;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EnterHandlerDelegateAdapter implements EnterHandlerDelegate {
  @Override
  public Result preprocessEnter(@NotNull PsiFile file, @NotNull Editor editor, @NotNull Ref<Integer> caretOffset,
                                @NotNull Ref<Integer> caretAdvance, @NotNull DataContext dataContext,
                                @Nullable EditorActionHandler originalHandler) {
    return Result.Continue;
  }
}
