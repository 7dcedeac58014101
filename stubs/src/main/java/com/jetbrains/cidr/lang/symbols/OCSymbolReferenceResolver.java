// Stand-in for the C/C++ language engine's OCSymbolReferenceResolver: the qualified name an element declares or refers to.
package com.jetbrains.cidr.lang.symbols;

import com.jetbrains.cidr.lang.psi.OCDeclarator;
import org.jetbrains.annotations.Nullable;

public final class OCSymbolReferenceResolver {
  private OCSymbolReferenceResolver() {
  }

  /** The declarator's qualified name; the engine's names are not here, so none. */
  public static @Nullable OCQualifiedName getQualifiedName(@Nullable OCDeclarator declarator) {
    return null;
  }
}
