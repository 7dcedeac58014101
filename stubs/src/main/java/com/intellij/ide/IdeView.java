// Stand-in for the host platform's IdeView: the view (project tree, ...) where new elements are created.
package com.intellij.ide;

import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IdeView {
  PsiDirectory @NotNull [] getDirectories();

  @Nullable PsiDirectory getOrChooseDirectory();

  default void selectElement(@NotNull PsiElement element) {
  }
}
