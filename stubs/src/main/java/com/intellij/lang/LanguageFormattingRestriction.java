// Stand-in for the host platform's LanguageFormattingRestriction: an extension that can forbid reformatting.
package com.intellij.lang;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public interface LanguageFormattingRestriction {
  boolean isFormatterAllowed(@NotNull PsiElement context);

  default boolean isAutoFormatAllowed(@NotNull PsiElement context) {
    return true;
  }
}
