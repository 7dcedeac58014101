// Stand-in for the C/C++ language engine's OCInspectionToolProvider: the engine's own inspections (none here).
package com.jetbrains.cidr.lang.inspections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OCInspectionToolProvider {
  private static final OCInspectionToolProvider INSTANCE = new OCInspectionToolProvider();

  public static @NotNull OCInspectionToolProvider getInstance() {
    return INSTANCE;
  }

  /** The engine inspection of the name; the engine's inspections are not here. */
  public @Nullable Class<?> getInspectionByName(@Nullable String name) {
    return null;
  }

  /** The stand-in inspection the engine files a clang analyzer group under; the engine's inspections are not here. */
  public @Nullable Class<?> getFakeInspection(@Nullable String group) {
    return null;
  }
}
