// Stand-in for the host platform's TextOccurenceProcessor: receives each element a searched word occurs in.
package com.intellij.psi.search;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface TextOccurenceProcessor {
  boolean execute(@NotNull PsiElement element, int offsetInElement);
}
