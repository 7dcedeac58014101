// Stand-in for the Swift language engine's SwiftPsiElementFactory: builds Swift PSI from text; the Swift parser is not here.
package com.jetbrains.swift.psi;

import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SwiftPsiElementFactory {
  private SwiftPsiElementFactory() {
  }

  public static @NotNull SwiftPsiElementFactory getInstance(@NotNull PsiElement context) {
    return new SwiftPsiElementFactory();
  }

  public @NotNull SwiftTypeElement createTypeElement(@NotNull String text, @Nullable PsiElement context) {
    throw new IncorrectOperationException("No Swift parser to create a type from text: " + text);
  }
}
