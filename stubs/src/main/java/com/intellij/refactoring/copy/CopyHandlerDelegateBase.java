// Stand-in for the host platform's CopyHandlerDelegateBase: a way of copying some kinds of elements.
package com.intellij.refactoring.copy;

import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public abstract class CopyHandlerDelegateBase {
  public abstract boolean canCopy(PsiElement[] elements, boolean fromUpdate);

  public abstract void doCopy(PsiElement[] elements, @Nullable PsiDirectory defaultTargetDirectory);
}
