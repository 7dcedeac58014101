// Stand-in for the host platform's FormattingContext: the element, settings and mode of one formatting request.
package com.intellij.formatting;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import org.jetbrains.annotations.NotNull;

/**
 * Unlike the platform class, this stub keeps no formatting range, so it can only describe a
 * request covering the whole element.
 */
public final class FormattingContext {
  private final PsiElement myPsiElement;
  private final CodeStyleSettings myCodeStyleSettings;
  private final FormattingMode myFormattingMode;

  private FormattingContext(@NotNull PsiElement element, @NotNull CodeStyleSettings settings, @NotNull FormattingMode mode) {
    myPsiElement = element;
    myCodeStyleSettings = settings;
    myFormattingMode = mode;
  }

  public static @NotNull FormattingContext create(@NotNull PsiElement element, @NotNull CodeStyleSettings settings,
                                                  @NotNull FormattingMode mode) {
    return new FormattingContext(element, settings, mode);
  }

  public @NotNull PsiElement getPsiElement() {
    return myPsiElement;
  }

  public @NotNull PsiFile getContainingFile() {
    return myPsiElement.getContainingFile();
  }

  public @NotNull Project getProject() {
    return myPsiElement.getProject();
  }

  public @NotNull CodeStyleSettings getCodeStyleSettings() {
    return myCodeStyleSettings;
  }

  public @NotNull FormattingMode getFormattingMode() {
    return myFormattingMode;
  }
}
