// Stand-in for the C/C++ language engine's OCAnnotatorSink: where the annotator's findings go.
package com.jetbrains.cidr.lang.daemon;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public interface OCAnnotatorSink {
  void addWarning(@NotNull PsiElement element, @NotNull String message);
}
