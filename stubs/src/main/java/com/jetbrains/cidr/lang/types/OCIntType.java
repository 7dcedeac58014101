// Stand-in for the C/C++ language engine's OCIntType: the integer types, bool among them.
package com.jetbrains.cidr.lang.types;

import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OCIntType {
  private OCIntType() {
  }

  /** Whether the type is bool (C++ bool, C _Bool, Objective-C BOOL), by its name. */
  public static boolean isBool(@Nullable OCType type, @NotNull OCResolveContext context) {
    if (type == null) return false;
    String name = type.resolve(context).getName();
    return "bool".equals(name) || "_Bool".equals(name) || "BOOL".equals(name);
  }
}
