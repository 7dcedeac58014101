// Stand-in for the C/C++ language engine's OCSymbolWithQualifiedName.
package com.jetbrains.cidr.lang.symbols.cpp;

import com.jetbrains.cidr.lang.symbols.OCQualifiedName;
import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface OCSymbolWithQualifiedName extends OCSymbol {
  @Nullable OCQualifiedName getResolvedQualifiedName(@NotNull OCResolveContext context);

  @Nullable OCQualifiedName getResolvedQualifiedNameWithoutArguments(@NotNull OCResolveContext context);

  /** The symbol this one is declared in (class, namespace); none without symbol tables. */
  default @Nullable OCSymbol getParent() {
    return null;
  }

  default @NotNull com.jetbrains.cidr.lang.symbols.OCSymbolKind getResolvedKind(@NotNull OCResolveContext context) {
    return getKind();
  }

  default boolean isFriend() {
    return false;
  }

  default boolean isFriendOrStatic() {
    return false;
  }

  default boolean isStatic() {
    return false;
  }
}
