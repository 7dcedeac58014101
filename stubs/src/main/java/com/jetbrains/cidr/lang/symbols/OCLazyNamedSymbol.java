// Stand-in for the C/C++ language engine's OCLazyNamedSymbol: a symbol whose name is computed when first asked for.
package com.jetbrains.cidr.lang.symbols;

import org.jetbrains.annotations.Nullable;

public interface OCLazyNamedSymbol {
  /** The name, or null when the symbol has none. */
  @Nullable String getNameOrNull();
}
