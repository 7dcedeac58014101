// Stand-in for the C/C++ language engine's OCWorkspaceInterner: shares equal strings and switch lists of a workspace model.
package com.jetbrains.cidr.lang.workspace;

import org.jetbrains.annotations.NotNull;

public class OCWorkspaceInterner {
  private final java.util.Map<String, String> myStrings = new java.util.concurrent.ConcurrentHashMap<>();

  public @NotNull String intern(@NotNull String value) {
    return myStrings.computeIfAbsent(value, v -> v);
  }
}
