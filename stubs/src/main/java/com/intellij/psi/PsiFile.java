// Stand-in for the host platform's PsiFile: the parsed tree of one file.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;

public interface PsiFile extends PsiElement {
  @NotNull String getName();
}
