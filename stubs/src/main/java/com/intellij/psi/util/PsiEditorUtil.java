// Stand-in for the host platform's PsiEditorUtil: the editor showing an element; no editors are open here.
package com.intellij.psi.util;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PsiEditorUtil {
  private PsiEditorUtil() {
  }

  public static @Nullable Editor findEditor(@NotNull PsiElement element) {
    return null;
  }
}
