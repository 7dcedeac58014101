// Stand-in for the host platform's RenamePsiElementProcessor: customises how an element is renamed.
package com.intellij.refactoring.rename;

import com.intellij.psi.PsiElement;
import com.intellij.psi.search.SearchScope;
import org.jetbrains.annotations.NotNull;

import java.util.Map;

public abstract class RenamePsiElementProcessor {
  public abstract boolean canProcessElement(@NotNull PsiElement element);

  /** Adds further elements to rename with the element; by default none. */
  public void prepareRenaming(@NotNull PsiElement element, @NotNull String newName, @NotNull Map<PsiElement, String> allRenames,
                              @NotNull SearchScope scope) {
  }
}
