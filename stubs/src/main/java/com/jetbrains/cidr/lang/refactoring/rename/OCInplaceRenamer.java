// Stand-in for the C/C++ language engine's OCInplaceRenamer: renames an element in the editor with a live template (no editor here).
package com.jetbrains.cidr.lang.refactoring.rename;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public class OCInplaceRenamer {
  /** Starts the in-place rename to the new name; without an editor's template nothing is renamed. */
  public void performRenameInner(@NotNull PsiElement element, @NotNull String newName) {
  }
}
