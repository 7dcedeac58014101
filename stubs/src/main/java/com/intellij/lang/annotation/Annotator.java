// Stand-in for the host platform's Annotator: an extension that highlights problems in PSI elements.
package com.intellij.lang.annotation;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public interface Annotator {
  void annotate(@NotNull PsiElement element, @NotNull AnnotationHolder holder);
}
