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
}
