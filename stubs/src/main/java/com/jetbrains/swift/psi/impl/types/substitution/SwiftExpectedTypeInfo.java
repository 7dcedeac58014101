// Stand-in for the Swift language engine's SwiftExpectedTypeInfo: a type a call's result is expected to have.
package com.jetbrains.swift.psi.impl.types.substitution;

import com.jetbrains.swift.psi.types.SwiftType;
import org.jetbrains.annotations.NotNull;

public final class SwiftExpectedTypeInfo {
  private final SwiftType myType;

  private SwiftExpectedTypeInfo(@NotNull SwiftType type) {
    myType = type;
  }

  /** The result must be exactly this type. */
  public static @NotNull SwiftExpectedTypeInfo invariant(@NotNull SwiftType type) {
    return new SwiftExpectedTypeInfo(type);
  }

  public @NotNull SwiftType getType() {
    return myType;
  }
}
