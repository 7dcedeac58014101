// Stand-in for the C/C++ language engine's OCType: a C-family type.
package com.jetbrains.cidr.lang.types;

import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface OCType {
  @Nullable String getName();

  @NotNull OCType resolve(@NotNull OCResolveContext context);

  @NotNull String getCanonicalName(@NotNull OCResolveContext context);

  default boolean isPointerToString() {
    return false;
  }

  default boolean isPointer() {
    return this instanceof OCPointerType;
  }
  /** Whether values of the type are integers; the numeric types of the stand-in carry their C name. */
  default boolean isIntegerCompatible(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.symbols.OCResolveContext context) {
    OCType type = resolve(context);
    return type instanceof OCNumericType && !java.util.Set.of("float", "double", "long double").contains(type.getName());
  }
  default boolean isNumberCompatible(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.symbols.OCResolveContext context) {
    return resolve(context) instanceof OCNumericType;
  }
}
