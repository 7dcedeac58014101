// Stand-in for the C/C++ language engine's OCVisibility: the access levels of class members, from the narrowest.
package com.jetbrains.cidr.lang.symbols;

import com.intellij.psi.PsiElement;
import com.jetbrains.cidr.lang.types.OCType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum OCVisibility {
  PRIVATE,
  PROTECTED,
  PUBLIC;

  /** The narrowest level at which the symbol is seen from the element; the engine's access check is not here, so no wider level is asked for. */
  public static @NotNull OCVisibility getMinimalVisibilityForSymbolToBeAccessible(@NotNull OCSymbol symbol, @NotNull PsiElement element,
                                                                                 @Nullable OCType qualifierType) {
    return PRIVATE;
  }
}
