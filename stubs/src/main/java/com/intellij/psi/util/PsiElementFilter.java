// Stand-in for the host platform's PsiElementFilter: picks syntax tree elements.
package com.intellij.psi.util;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface PsiElementFilter {
  boolean isAccepted(@NotNull PsiElement element);
}
