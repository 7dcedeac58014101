// Stand-in for the C/C++ language engine's OCArrayType: an array of a type.
package com.jetbrains.cidr.lang.types;

import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Names add [] to the element type's names; resolve returns this object unchanged.
 */
public class OCArrayType implements OCType {
  private final OCType myElementType;

  public OCArrayType(@NotNull OCType elementType) {
    myElementType = elementType;
  }

  public @NotNull OCType getElementType() {
    return myElementType;
  }

  @Override
  public @Nullable String getName() {
    return myElementType.getName() + "[]";
  }

  @Override
  public @NotNull OCType resolve(@NotNull OCResolveContext context) {
    return this;
  }

  @Override
  public @NotNull String getCanonicalName(@NotNull OCResolveContext context) {
    return myElementType.getCanonicalName(context) + "[]";
  }
}
