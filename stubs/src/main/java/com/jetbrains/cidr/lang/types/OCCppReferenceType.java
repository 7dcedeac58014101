// Stand-in for the C/C++ language engine's OCCppReferenceType: a C++ reference to a type.
package com.jetbrains.cidr.lang.types;

import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Names add & to the referenced type's names; resolve returns this object unchanged.
 */
public class OCCppReferenceType implements OCType {
  private final OCType myRefType;

  public OCCppReferenceType(@NotNull OCType refType) {
    myRefType = refType;
  }

  public @NotNull OCType getRefType() {
    return myRefType;
  }

  @Override
  public @Nullable String getName() {
    return myRefType.getName() + "&";
  }

  @Override
  public @NotNull OCType resolve(@NotNull OCResolveContext context) {
    return this;
  }

  @Override
  public @NotNull String getCanonicalName(@NotNull OCResolveContext context) {
    return myRefType.getCanonicalName(context) + "&";
  }
}
