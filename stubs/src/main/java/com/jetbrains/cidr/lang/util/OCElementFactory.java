// Stand-in for the C/C++ language engine's OCElementFactory: builds syntax tree pieces from text; without the engine's parser none is built.
package com.jetbrains.cidr.lang.util;

import com.intellij.psi.PsiElement;
import com.jetbrains.cidr.lang.psi.OCTypeElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OCElementFactory {
  private OCElementFactory() {
  }

  public static @Nullable PsiElement statementFromText(@NotNull String text, @NotNull PsiElement context) {
    return null;
  }

  public static @Nullable OCTypeElement typeElementFromTextOrNull(@NotNull String text, @NotNull PsiElement context, boolean allowUnresolved) {
    return null;
  }
}
