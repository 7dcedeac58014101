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
}
