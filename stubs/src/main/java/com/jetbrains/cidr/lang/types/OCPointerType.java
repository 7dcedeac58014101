// Stand-in for the C/C++ language engine's OCPointerType: a pointer to another type.
package com.jetbrains.cidr.lang.types;

import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Names append * to the pointee's; getName is null when the pointee's is null.
 */
public class OCPointerType implements OCType {
  private final OCType myRefType;

  public OCPointerType(@NotNull OCType refType) {
    myRefType = refType;
  }

  public @NotNull OCType getRefType() {
    return myRefType;
  }

  @Override
  public @Nullable String getName() {
    String name = myRefType.getName();
    return name != null ? name + "*" : null;
  }

  @Override
  public @NotNull OCType resolve(@NotNull OCResolveContext context) {
    return this;
  }

  @Override
  public @NotNull String getCanonicalName(@NotNull OCResolveContext context) {
    return myRefType.getCanonicalName(context) + "*";
  }
}
