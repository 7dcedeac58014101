// Stand-in for the host platform's PlatformPatterns: here only the pattern of PSI elements of one class.
package com.intellij.patterns;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlatformPatterns {
  public static <T extends PsiElement> @NotNull ElementPattern<T> psiElement(@NotNull Class<T> aClass) {
    return new ElementPattern<T>() {
      @Override
      public boolean accepts(@Nullable Object o) {
        return aClass.isInstance(o);
      }
    };
  }

  public static @NotNull PsiElementPattern<PsiElement> psiElement() {
    return new PsiElementPattern<>(PsiElement.class);
  }

  public static @NotNull VirtualFilePattern virtualFile() {
    return new VirtualFilePattern();
  }
}
