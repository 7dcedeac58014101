// Stand-in for the C/C++ language engine's type compatibility answer; the engine's type system is not here, so nothing is known compatible.
package com.jetbrains.cidr.lang.types;

import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum OCTypeCompatibility {
  COMPATIBLE,
  INCOMPATIBLE;

  public boolean canBeCasted(@NotNull OCType toType, @Nullable OCType fromType, @NotNull OCResolveContext context) {
    return this == COMPATIBLE;
  }
}
