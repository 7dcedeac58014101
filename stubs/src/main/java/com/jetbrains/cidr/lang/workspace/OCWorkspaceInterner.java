// Stand-in for the C/C++ language engine's OCWorkspaceInterner: shares equal strings, lists and settings values of a workspace model.
package com.jetbrains.cidr.lang.workspace;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashMap;
import java.util.Map;

public class OCWorkspaceInterner {
  /** Each interned value, keyed by itself: the first of equal values is the one kept. */
  private final Map<Object, Object> myData = new HashMap<>();

  public @NotNull Map<Object, Object> getData() {
    return myData;
  }

  @SuppressWarnings("unchecked")
  public <T> @NotNull T intern(@NotNull T value) {
    return (T)myData.computeIfAbsent(value, v -> v);
  }

  @Contract("null -> null; !null -> !null")
  public <T> @Nullable T internNullable(@Nullable T value) {
    return value == null ? null : intern(value);
  }
}
