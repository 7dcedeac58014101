// Stand-in for the host platform's FileModifier: an action that changes files and can be previewed on a copy of a file.
package com.intellij.codeInsight.intention;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface FileModifier {
  /** The action that does the same on the copy of a file, for a preview; none by default. */
  default @Nullable FileModifier getFileModifierForPreview(@NotNull PsiFile target) {
    return null;
  }
}
