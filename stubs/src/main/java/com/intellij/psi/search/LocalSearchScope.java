// Stand-in for the host platform's LocalSearchScope: a search within the given elements.
package com.intellij.psi.search;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public class LocalSearchScope extends SearchScope {
  private final PsiElement[] myScope;

  public LocalSearchScope(PsiElement @NotNull ... scope) {
    myScope = scope;
  }

  public PsiElement @NotNull [] getScope() {
    return myScope;
  }

  /** Whether one of the elements lies in the file. */
  @Override
  public boolean contains(@NotNull VirtualFile file) {
    for (PsiElement element : myScope) {
      PsiFile containing = element.getContainingFile();
      if (containing != null && file.equals(containing.getVirtualFile())) return true;
    }
    return false;
  }
}
