// Stand-in for the host platform's PsiElementPattern: conditions on a PSI element.
package com.intellij.patterns;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.function.Predicate;

public class PsiElementPattern<T extends PsiElement> implements ElementPattern<T> {
  private final Predicate<Object> myCondition;

  public PsiElementPattern(@NotNull Class<T> aClass) {
    this(aClass::isInstance);
  }

  private PsiElementPattern(@NotNull Predicate<Object> condition) {
    myCondition = condition;
  }

  @Override
  public boolean accepts(@Nullable Object o) {
    return myCondition.test(o);
  }

  public @NotNull PsiElementPattern<T> inVirtualFile(@NotNull ElementPattern<? extends com.intellij.openapi.vfs.VirtualFile> filePattern) {
    return new PsiElementPattern<>(myCondition.and(o -> {
      PsiFile file = ((PsiElement)o).getContainingFile();
      return file != null && filePattern.accepts(file.getVirtualFile());
    }));
  }
}
