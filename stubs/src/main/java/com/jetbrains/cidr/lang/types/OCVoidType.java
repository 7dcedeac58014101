// Stand-in for the C/C++ language engine's OCVoidType: the type void.
package com.jetbrains.cidr.lang.types;

import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import org.jetbrains.annotations.NotNull;

/**
 * One shared instance, named void, that resolves to itself.
 */
public final class OCVoidType implements OCType {
  private static final OCVoidType INSTANCE = new OCVoidType();

  private OCVoidType() {
  }

  public static @NotNull OCVoidType instance() {
    return INSTANCE;
  }

  @Override
  public @NotNull String getName() {
    return "void";
  }

  @Override
  public @NotNull OCType resolve(@NotNull OCResolveContext context) {
    return this;
  }

  @Override
  public @NotNull String getCanonicalName(@NotNull OCResolveContext context) {
    return "void";
  }
}
