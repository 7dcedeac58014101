// Stand-in for the C/C++ language engine's OCSymbolHolderVirtualPsiElement: the element a symbol stands at; none without syntax trees.
package com.jetbrains.cidr.lang.symbols;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OCSymbolHolderVirtualPsiElement {
  public static @Nullable PsiElement create(@NotNull OCSymbol symbol, @NotNull Project project) {
    return null;
  }
}
