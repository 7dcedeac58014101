// Stand-in for the host platform's DocumentationProvider: the documentation of a PSI element (called members only).
package com.intellij.lang.documentation;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public interface DocumentationProvider {
  default @Nullable List<String> getUrlFor(PsiElement element, PsiElement originalElement) {
    return null;
  }

  default @Nullable String generateDoc(PsiElement element, @Nullable PsiElement originalElement) {
    return null;
  }
}
