// Stand-in for the host platform's PsiTreeChangeEvent: what changed in a syntax tree.
package com.intellij.psi;

import org.jetbrains.annotations.Nullable;

public interface PsiTreeChangeEvent {
  @Nullable PsiFile getFile();

  @Nullable PsiElement getParent();

  @Nullable PsiElement getChild();
}
