// Stand-in for the host platform's CodeStyleManager: reformats syntax trees; with no formatter here an element stays as it is.
package com.intellij.psi.codeStyle;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public class CodeStyleManager {
  private static final CodeStyleManager INSTANCE = new CodeStyleManager();

  public static @NotNull CodeStyleManager getInstance(@NotNull Project project) {
    return INSTANCE;
  }

  public @NotNull PsiElement reformat(@NotNull PsiElement element) {
    return element;
  }

  /** Reformats the text range of the file; no formatter runs here. */
  public void reformatText(@NotNull com.intellij.psi.PsiFile file, int startOffset, int endOffset) {
  }

  /** Re-indents the lines of the range; without a formatter here, they keep their indent. */
  public void adjustLineIndent(@NotNull com.intellij.psi.PsiFile file, com.intellij.openapi.util.TextRange rangeToAdjust) {
  }
}
