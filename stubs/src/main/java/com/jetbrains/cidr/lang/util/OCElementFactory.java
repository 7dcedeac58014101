// Stand-in for the C/C++ language engine's OCElementFactory: builds syntax tree pieces from text; without the engine's parser none is built.
package com.jetbrains.cidr.lang.util;

import com.intellij.psi.PsiElement;
import com.jetbrains.cidr.lang.psi.OCTypeElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OCElementFactory {
  private OCElementFactory() {
  }

  public static @Nullable com.jetbrains.cidr.lang.psi.OCStatement statementFromText(@NotNull String text, @NotNull PsiElement context) {
    return null;
  }

  public static @Nullable OCTypeElement typeElementFromTextOrNull(@NotNull String text, @NotNull PsiElement context, boolean allowUnresolved) {
    return null;
  }

  /** The statement in braces; without the engine's parser no block is built, so the statement itself. */
  public static @NotNull com.jetbrains.cidr.lang.psi.OCStatement surroundByBraces(@NotNull com.jetbrains.cidr.lang.psi.OCStatement statement) {
    return statement;
  }

  /** The expression under a prefix operator; without the engine's parser none is built. */
  public static @Nullable com.jetbrains.cidr.lang.psi.OCExpression unaryExpression(@NotNull com.jetbrains.cidr.lang.psi.OCExpression operand,
                                                                                  @NotNull com.intellij.psi.tree.IElementType operation) {
    return null;
  }
}
