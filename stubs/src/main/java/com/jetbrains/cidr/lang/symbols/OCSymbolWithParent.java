// Stand-in for the C/C++ language engine's OCSymbolWithParent: a symbol declared inside another (a member, a nested type).
package com.jetbrains.cidr.lang.symbols;

import org.jetbrains.annotations.NotNull;

public interface OCSymbolWithParent extends OCSymbol {
  /** The name with the parent's name before it; the parent is not known here, so the name alone. */
  default @NotNull String getNameWithParent(@NotNull OCResolveContext context) {
    return getName();
  }
}
