// Stand-in for the C/C++ language engine's OCCodeInsightUtil: questions about code the editor's fixes ask.
package com.jetbrains.cidr.lang.util;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public final class OCCodeInsightUtil {
  private OCCodeInsightUtil() {
  }

  /** Whether evaluating the element may change state; without the engine's analysis that cannot be ruled out. */
  public static boolean hasSideEffects(@NotNull PsiElement element) {
    return true;
  }

  /** Whether the symbol has no name written in the code (an anonymous struct or field). */
  public static boolean isUnnamed(@NotNull com.jetbrains.cidr.lang.symbols.OCSymbol symbol) {
    return symbol.getName().isEmpty();
  }
}
