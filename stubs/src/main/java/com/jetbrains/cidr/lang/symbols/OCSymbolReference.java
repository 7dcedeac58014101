// Stand-in for the C/C++ language engine's OCSymbolReference: a reference by name; nothing is resolved without symbol tables.
package com.jetbrains.cidr.lang.symbols;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public class OCSymbolReference {
  private final OCQualifiedName myName;

  protected OCSymbolReference(@NotNull OCQualifiedName name) {
    myName = name;
  }

  public static @NotNull OCSymbolReference getDummyGlobalReference(@NotNull OCQualifiedName name) {
    return new OCSymbolReference(name);
  }

  public @NotNull OCQualifiedName getQualifiedName() {
    return myName;
  }

  public @NotNull List<OCSymbol> resolveToSymbols(@NotNull OCResolveContext context) {
    return List.of();
  }

  /** A reference to the name as seen from the element. */
  public static @NotNull OCSymbolReference getLocalReference(@org.jetbrains.annotations.Nullable OCQualifiedName name, @NotNull com.intellij.psi.PsiElement element) {
    return new OCSymbolReference(name != null ? name : OCQualifiedName.parse(""));
  }
}
