// Stand-in for the C/C++ language engine's OCTypeEqualityVisitor: compares types; here by the types' own equality.
package com.jetbrains.cidr.lang.types.visitors;

import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import com.jetbrains.cidr.lang.types.OCType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCTypeEqualityVisitor {
  private final OCType myType;

  public OCTypeEqualityVisitor(@NotNull OCType type, boolean ignoreQualifiers, @NotNull OCResolveContext context) {
    myType = type;
  }

  public boolean isFunctionSignatureEqual(@Nullable OCType other) {
    return myType.equals(other);
  }
}
