// Stand-in for the C/C++ language engine's OCNumericType: an integer or floating-point type.
package com.jetbrains.cidr.lang.types;

import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Both names are the given C name; resolve returns this object.
 */
public class OCNumericType implements OCType {
  private final String myName;

  public OCNumericType(@NotNull String name) {
    myName = name;
  }

  @Override
  public @Nullable String getName() {
    return myName;
  }

  @Override
  public @NotNull OCType resolve(@NotNull OCResolveContext context) {
    return this;
  }

  @Override
  public @NotNull String getCanonicalName(@NotNull OCResolveContext context) {
    return myName;
  }
}
